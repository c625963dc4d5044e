/*
 * Concrete helper for the asset-seeded database that supplies typed ORMLite DAOs for the entity,
 * feature, state, image and score tables. Each getter builds its DAO through getDao on the first
 * call and caches it in a field, so later calls on the same helper return the same object.
 * onCreate and onUpgrade only log. The base class's overridden getters call only onOpen, and
 * tables and versions come from the copied asset file.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.belbeza.lucid.mobile.app.database.dao.DependencyScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.EntityDao;
import com.belbeza.lucid.mobile.app.database.dao.EntityImageDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDao;
import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.ScopingScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDao;
import com.belbeza.lucid.mobile.core.model.DependencyScore;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.model.ScopingScore;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;

public class DatabaseHelper extends AssetDatabaseHelper {

    private final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Each DAO field starts null and is filled once by its getter; nothing resets them, so a DAO
     * lives as long as this helper.
     */
    private EntityDao entityDao = null;

    private EntityImageDao entityImageDao = null;

    private FeatureDao featureDao = null;

    private FeatureImageDao featureImageDao = null;

    private NormalScoreDao normalScoreDao = null;

    private NumericScoreDao numericScoreDao = null;

    private DependencyScoreDao dependencyScoreDao = null;

    private ScopingScoreDao scopingScoreDao = null;

    private StateDao stateDao = null;

    private StateImageDao stateImageDao = null;

    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        // Passes a null cursor factory, so every open in the base class uses default cursors.
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        L.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        L.d(LOG_TAG, "onUpgrade");
    }

    /**
     * getDao's return type is inferred from the field, so the DAO ORMLite builds for Entity must
     * be an EntityDao, or a ClassCastException is thrown here; each getter below relies on the
     * same pairing.
     */
    public EntityDao getEntityDao() throws java.sql.SQLException {
        if (entityDao == null) {
            entityDao = getDao(Entity.class);
        }
        return entityDao;
    }

    public EntityImageDao getEntityImageDao() throws java.sql.SQLException {
        if (entityImageDao == null) {
            entityImageDao = getDao(EntityImage.class);
        }
        return entityImageDao;
    }

    public FeatureDao getFeatureDao() throws java.sql.SQLException {
        if (featureDao == null) {
            featureDao = getDao(Feature.class);
        }
        return featureDao;
    }

    /**
     * SQLException here is the same java.sql type that the other getters name in full.
     */
    public FeatureImageDao getFeatureImageDao() throws SQLException {
        if (featureImageDao == null) {
            featureImageDao = getDao(FeatureImage.class);
        }
        return featureImageDao;
    }

    /**
     * getDao goes through ORMLite's DaoManager cache, which the managers clear when they build a
     * new helper, so a DAO tied to a closed helper isn't handed out again.
     */
    public NormalScoreDao getNormalScoreDao() throws SQLException {
        if (normalScoreDao == null) {
            normalScoreDao = getDao(NormalScore.class);
        }
        return normalScoreDao;
    }

    public NumericScoreDao getNumericScoreDao() throws SQLException {
        if (numericScoreDao == null) {
            numericScoreDao = getDao(NumericScore.class);
        }
        return numericScoreDao;
    }

    public DependencyScoreDao getDependencyScoreDao() throws SQLException {
        if (dependencyScoreDao == null) {
            dependencyScoreDao = getDao(DependencyScore.class);
        }
        return dependencyScoreDao;
    }

    public ScopingScoreDao getScopingScoreDao() throws SQLException {
        if (scopingScoreDao == null) {
            scopingScoreDao = getDao(ScopingScore.class);
        }
        return scopingScoreDao;
    }

    public StateDao getStateDao() throws java.sql.SQLException {
        if (stateDao == null) {
            stateDao = getDao(State.class);
        }
        return stateDao;
    }

    public StateImageDao getStateImageDao() throws java.sql.SQLException {
        if (stateImageDao == null) {
            stateImageDao = getDao(StateImage.class);
        }
        return stateImageDao;
    }

}
