package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.belbeza.lucid.mobile.LucidPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The key database as the screens reach it: helpers opened on the shipped denali key, or on a key
 * whose asset is missing. Ids are those of assets/denali/databases/denali.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * getDatabaseHelper is paired with releaseDatabaseHelper in the finally block, so a failing
	 * assertion still gives the helper back before the next test uses the player.
	 */
	@Test
	public void entitiesNoRowHasAreNotFound() throws Exception {
		LucidPlayer player = LucidPlayer.getInstance();
		player.initKey();
		DatabaseHelper helper = player.getDatabaseHelper(ctx());
		try {
			assertEquals("Arctic lupine", helper.getEntityDao().getEntityName(3));
			// as getEntity gives null for an id no row has
			assertNull(helper.getEntityDao().getEntityName(999));
			assertNull(helper.getFeatureDao().getFeatureName(999));
			// a name is a value of the query, an apostrophe and all
			assertTrue(helper.getEntityDao().getByName("Wilson's warbler").isEmpty());
		} finally {
			player.releaseDatabaseHelper(helper);
		}
	}

	@Test
	public void aFailedCopyIsAnErrorAndFallsBackToReadOnly() {
		// a version 1 file of a key whose asset is missing, opened as version 2: the recopy fails
		File file = new File(ctx().getApplicationInfo().dataDir + "/databases/missing.db");
		// A fresh application may have no databases folder, and SQLite cannot create a file in a
		// folder that does not exist.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.setVersion(1);
		db.close();

		// Version 2 against the file's version 1 makes the helper recopy the key's asset, and
		// "missing" has none.
		DatabaseHelper helper = new DatabaseHelper(ctx(), "missing", 2);
		assertThrows(SQLiteException.class, helper::getWritableDatabase);
		// Every open after the failed copy fails too, and the message shows that the read-only
		// fallback was tried.
		SQLiteException e = assertThrows(SQLiteException.class, helper::getReadableDatabase);
		assertTrue(e.getMessage(), e.getMessage().contains("read-only"));

		// nothing to copy and no file to open read-only
		assertThrows(SQLiteException.class, new DatabaseHelper(ctx(), "none", 1)::getReadableDatabase);
	}

	@Test
	public void helperManagerSharesOneHelperUntilTheLastRelease() throws Exception {
		// the denali key of keys.xml, version 1
		DatabaseHelper helper = DatabaseHelperManager.getHelper(ctx(), "denali", 1);
		// A second get of the same key gives the same helper, and each get needs its own release.
		assertSame(helper, DatabaseHelperManager.getHelper(ctx(), "denali", 1));
		DatabaseHelperManager.releaseHelper();
		// After one of two releases the helper is still open and answers queries.
		assertEquals("Arctic lupine", helper.getEntityDao().getEntityName(3));
		DatabaseHelperManager.releaseHelper();

		// After the last release the manager makes a new helper instead of giving back the
		// released one.
		DatabaseHelper next = DatabaseHelperManager.getHelper(ctx(), "denali", 1);
		try {
			assertNotSame(helper, next);
			assertEquals("Arctic lupine", next.getEntityDao().getEntityName(3));
		} finally {
			DatabaseHelperManager.releaseHelper();
		}
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}
}
