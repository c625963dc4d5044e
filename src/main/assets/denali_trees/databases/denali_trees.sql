-- Trees and shrubs of Denali: the second, smaller key (same tables as denali/databases/denali.sql).
-- Makes denali_trees.db beside it:  sqlite3 denali_trees.db < denali_trees.sql
-- It has no media, dependencies or scoping; the tables exist because the engine reads them.

PRAGMA user_version = 1;

CREATE TABLE entity (
    _id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    other_name TEXT,
    entity_type INTEGER NOT NULL DEFAULT 0,   -- 0 entity, 2 grouping entity
    has_fact_sheet INTEGER NOT NULL DEFAULT 0,
    has_images INTEGER NOT NULL DEFAULT 0,
    has_thumbnail INTEGER NOT NULL DEFAULT 0,
    fact_sheet_path TEXT,
    thumbnail_path TEXT,
    parent_id INTEGER NOT NULL DEFAULT -1
);

CREATE TABLE feature (
    _id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    list_name TEXT,
    feature_type INTEGER NOT NULL,            -- 1 multistate, 2 numeric, 3 grouping
    include_in_best INTEGER NOT NULL DEFAULT 0,
    units TEXT,
    has_fact_sheet INTEGER NOT NULL DEFAULT 0,
    has_images INTEGER NOT NULL DEFAULT 0,
    has_thumbnail INTEGER NOT NULL DEFAULT 0,
    fact_sheet_path TEXT,
    thumbnail_path TEXT,
    group_id INTEGER NOT NULL DEFAULT -1      -- parent grouping feature, -1 at the root
);

CREATE TABLE state (
    _id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    has_fact_sheet INTEGER NOT NULL DEFAULT 0,
    has_images INTEGER NOT NULL DEFAULT 0,
    has_thumbnail INTEGER NOT NULL DEFAULT 0,
    fact_sheet_path TEXT,
    thumbnail_path TEXT
);

CREATE TABLE entity_image (
    _id INTEGER PRIMARY KEY,
    entity_id INTEGER NOT NULL REFERENCES entity(_id),
    caption TEXT,
    filename TEXT NOT NULL,
    position INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE feature_image (
    _id INTEGER PRIMARY KEY,
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    caption TEXT,
    filename TEXT NOT NULL,
    position INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE state_image (
    _id INTEGER PRIMARY KEY,
    state_id INTEGER NOT NULL REFERENCES state(_id),
    caption TEXT,
    filename TEXT NOT NULL,
    position INTEGER NOT NULL DEFAULT 0
);

-- value: 1 common, 2 rare, 4 uncertain, 8 misinterpreted (common), 16 misinterpreted (rare).
-- feature_id repeats state.feature_id. An absent state has no row.
CREATE TABLE normal_score (
    _id INTEGER PRIMARY KEY,
    state_id INTEGER NOT NULL REFERENCES state(_id),
    entity_id INTEGER NOT NULL REFERENCES entity(_id),
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    value INTEGER NOT NULL
);
CREATE INDEX normal_score_state ON normal_score (state_id);

-- value: 1 normal, 4 uncertain, 8 misinterpreted; the normal range lies within the outside range.
CREATE TABLE numeric_score (
    _id INTEGER PRIMARY KEY,
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    entity_id INTEGER NOT NULL REFERENCES entity(_id),
    value INTEGER NOT NULL,
    normal_min REAL NOT NULL,
    normal_max REAL NOT NULL,
    outside_min REAL NOT NULL,
    outside_max REAL NOT NULL
);

-- state_id controls feature_id. value: 1 negative (hidden while the state is selected),
-- 2 positive (hidden until one of its controlling states is selected).
CREATE TABLE dependency_score (
    _id INTEGER PRIMARY KEY,
    state_id INTEGER NOT NULL REFERENCES state(_id),
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    value INTEGER NOT NULL
);

-- One row: the entity has no scores for the feature, so the feature stays hidden while the
-- entity remains.
CREATE TABLE scoping_score (
    _id INTEGER PRIMARY KEY,
    feature_id INTEGER NOT NULL REFERENCES feature(_id),
    entity_id INTEGER NOT NULL REFERENCES entity(_id)
);

-- Entities, each grouping entity (entity_type 2) before its members (parent_id), in name order
-- within a group: the species list shows them in _id order. A group is scored with every state
-- that one of its members has, so it stays while one of them does.
INSERT INTO entity (_id, name, other_name, entity_type, parent_id) VALUES
    (1, 'Conifers', NULL, 2, -1),
    (2, 'Black spruce', 'Picea mariana', 0, 1),
    (3, 'White spruce', 'Picea glauca', 0, 1),
    (4, 'Broadleaf trees', NULL, 2, -1),
    (5, 'Alaska paper birch', 'Betula neoalaskana', 0, 4),
    (6, 'Balsam poplar', 'Populus balsamifera', 0, 4),
    (7, 'Quaking aspen', 'Populus tremuloides', 0, 4),
    (8, 'Shrubs', NULL, 2, -1),
    (9, 'Diamondleaf willow', 'Salix pulchra', 0, 8),
    (10, 'Dwarf birch', 'Betula nana', 0, 8);

INSERT INTO feature (_id, name, feature_type, include_in_best) VALUES
    (1, 'Leaves', 1, 1),
    (2, 'Bark', 1, 1),
    (3, 'Growth form', 1, 1);

INSERT INTO state (_id, name, feature_id) VALUES
    (1, 'Needles', 1),
    (2, 'Broad leaves', 1),
    (3, 'White, peeling', 2),
    (4, 'Smooth, greenish white', 2),
    (5, 'Grey, deeply furrowed', 2),
    (6, 'Scaly, grey-brown', 2),
    (7, 'Dark red-brown, smooth', 2),
    (8, 'Tree', 3),
    (9, 'Shrub', 3);

INSERT INTO normal_score (state_id, entity_id, feature_id, value) VALUES
    (1, 1, 1, 1), (1, 2, 1, 1), (1, 3, 1, 1),
    (2, 4, 1, 1), (2, 5, 1, 1), (2, 6, 1, 1), (2, 7, 1, 1), (2, 8, 1, 1), (2, 9, 1, 1), (2, 10, 1, 1),
    (3, 4, 2, 1), (3, 5, 2, 1),
    (4, 4, 2, 1), (4, 6, 2, 2), (4, 7, 2, 1),
    (5, 4, 2, 1), (5, 6, 2, 1),
    (6, 1, 2, 1), (6, 2, 2, 1), (6, 3, 2, 1),
    (7, 8, 2, 1), (7, 9, 2, 1), (7, 10, 2, 1),
    (8, 1, 3, 1), (8, 2, 3, 1), (8, 3, 3, 1), (8, 4, 3, 1), (8, 5, 3, 1), (8, 6, 3, 1), (8, 7, 3, 1),
    (8, 8, 3, 2), (8, 9, 3, 2),
    (9, 8, 3, 1), (9, 9, 3, 1), (9, 10, 3, 1);
