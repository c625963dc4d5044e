-- Denali key: species of Denali National Park and Preserve, Alaska.
-- Makes denali.db beside it:  sqlite3 denali.db < denali.sql
-- Tables and columns follow the model annotations (core/model) and the DAO queries.
-- user_version must not be below the key's version in keys.xml (AssetDatabaseHelper).
-- Booleans are 0/1. Media paths are relative to denali/text, denali/images and denali/thumbs.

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

-- Entities, in name order (the list's A-Z index assumes it).
INSERT INTO entity (_id, name, other_name, has_fact_sheet, has_images, has_thumbnail, fact_sheet_path, thumbnail_path) VALUES
    (1, 'Alpine forget-me-not', 'Myosotis asiatica', 1, 1, 1, 'alpine_forget_me_not.htm', 'alpine_forget_me_not.png'),
    (2, 'Arctic ground squirrel', 'Urocitellus parryii', 0, 0, 0, NULL, NULL),
    (3, 'Arctic lupine', 'Lupinus arcticus', 0, 0, 0, NULL, NULL),
    (4, 'Arctic poppy', 'Papaver radicatum', 0, 0, 0, NULL, NULL),
    (5, 'Canada jay', 'Perisoreus canadensis', 0, 0, 0, NULL, NULL),
    (6, 'Caribou', 'Rangifer tarandus', 0, 0, 0, NULL, NULL),
    (7, 'Dall sheep', 'Ovis dalli', 1, 1, 1, 'dall_sheep.htm', 'dall_sheep.png'),
    (8, 'Dwarf fireweed', 'Chamerion latifolium', 0, 0, 0, NULL, NULL),
    (9, 'Fireweed', 'Chamerion angustifolium', 1, 1, 1, 'fireweed.htm', 'fireweed.png'),
    (10, 'Golden eagle', 'Aquila chrysaetos', 0, 0, 0, NULL, NULL),
    (11, 'Gray wolf', 'Canis lupus', 0, 0, 0, NULL, NULL),
    (12, 'Grizzly bear', 'Ursus arctos', 1, 1, 1, 'grizzly_bear.htm', 'grizzly_bear.png'),
    (13, 'Moose', 'Alces alces', 1, 1, 1, 'moose.htm', 'moose.png'),
    (14, 'Mountain avens', 'Dryas octopetala', 0, 0, 0, NULL, NULL),
    (15, 'Snowshoe hare', 'Lepus americanus', 0, 0, 0, NULL, NULL),
    (16, 'Willow ptarmigan', 'Lagopus lagopus', 1, 1, 1, 'willow_ptarmigan.htm', 'willow_ptarmigan.png');

-- Features. 'Flowers' (6) groups 'Flower colour' (7) and 'Number of petals' (8).
INSERT INTO feature (_id, name, list_name, feature_type, include_in_best, units, has_fact_sheet, has_images, has_thumbnail, fact_sheet_path, thumbnail_path, group_id) VALUES
    (1, 'Kind of organism', NULL, 1, 1, NULL, 0, 0, 0, NULL, NULL, -1),
    (2, 'Where found', 'Where it is found', 1, 1, NULL, 1, 0, 0, 'where_found.htm', NULL, -1),
    (3, 'Coat colour', 'Coat (fur) colour', 1, 1, NULL, 0, 0, 0, NULL, NULL, -1),
    (4, 'Body length', 'Body length, nose to tail tip', 2, 1, 'cm', 1, 0, 0, 'body_length.htm', NULL, -1),
    (5, 'Bill shape', NULL, 1, 1, NULL, 1, 1, 1, 'bill_shape.htm', 'bill_shape.png', -1),
    (6, 'Flowers', NULL, 3, 0, NULL, 0, 0, 0, NULL, NULL, -1),
    (7, 'Flower colour', NULL, 1, 1, NULL, 0, 0, 0, NULL, NULL, 6),
    (8, 'Number of petals', NULL, 1, 1, NULL, 0, 1, 1, NULL, 'petals.png', 6);

INSERT INTO state (_id, name, feature_id, has_fact_sheet, has_images, has_thumbnail, fact_sheet_path, thumbnail_path) VALUES
    (1, 'Mammal', 1, 0, 0, 0, NULL, NULL),
    (2, 'Bird', 1, 0, 0, 0, NULL, NULL),
    (3, 'Flowering plant', 1, 0, 0, 0, NULL, NULL),
    (4, 'Tundra', 2, 1, 0, 0, 'tundra.htm', NULL),
    (5, 'Spruce forest', 2, 0, 0, 0, NULL, NULL),
    (6, 'Rocky alpine slopes', 2, 0, 0, 0, NULL, NULL),
    (7, 'Gravel river bars', 2, 1, 0, 0, 'gravel_bars.htm', NULL),
    (8, 'Brown', 3, 0, 0, 0, NULL, NULL),
    (9, 'Grey or black', 3, 0, 0, 0, NULL, NULL),
    (10, 'White', 3, 0, 0, 0, NULL, NULL),
    (11, 'Hooked', 5, 1, 1, 1, 'hooked_bill.htm', 'bill_hooked.png'),
    (12, 'Short and stubby', 5, 0, 1, 1, NULL, 'bill_stubby.png'),
    (13, 'Straight and pointed', 5, 0, 1, 1, NULL, 'bill_pointed.png'),
    (14, 'White', 7, 0, 0, 0, NULL, NULL),
    (15, 'Yellow', 7, 0, 0, 0, NULL, NULL),
    (16, 'Pink to magenta', 7, 0, 0, 0, NULL, NULL),
    (17, 'Blue to purple', 7, 0, 0, 0, NULL, NULL),
    (18, 'Four', 8, 0, 0, 0, NULL, NULL),
    (19, 'Five', 8, 0, 0, 0, NULL, NULL),
    (20, 'Eight or more', 8, 0, 0, 0, NULL, NULL);

INSERT INTO entity_image (entity_id, caption, filename, position) VALUES
    (1, 'Alpine forget-me-not in flower', 'alpine_forget_me_not.png', 0),
    (7, 'Dall sheep ram', 'dall_sheep.png', 0),
    (9, 'Fireweed in flower', 'fireweed.png', 0),
    (12, 'Grizzly bear', 'grizzly_bear.png', 0),
    (13, 'Bull moose', 'moose.png', 0),
    (13, 'Cow moose', 'moose_cow.png', 1),
    (16, 'Willow ptarmigan in summer', 'willow_ptarmigan.png', 0);

INSERT INTO feature_image (feature_id, caption, filename, position) VALUES
    (5, 'Bill shapes', 'bill_shape.png', 0),
    (8, 'Counting petals', 'petals.png', 0);

INSERT INTO state_image (state_id, caption, filename, position) VALUES
    (11, 'Hooked bill', 'bill_hooked.png', 0),
    (12, 'Short and stubby bill', 'bill_stubby.png', 0),
    (13, 'Straight and pointed bill', 'bill_pointed.png', 0);

INSERT INTO normal_score (state_id, entity_id, feature_id, value) VALUES
    -- Kind of organism
    (1, 2, 1, 1), (1, 6, 1, 1), (1, 7, 1, 1), (1, 11, 1, 1), (1, 12, 1, 1), (1, 13, 1, 1), (1, 15, 1, 1),
    (2, 5, 1, 1), (2, 10, 1, 1), (2, 16, 1, 1),
    (3, 1, 1, 1), (3, 3, 1, 1), (3, 4, 1, 1), (3, 8, 1, 1), (3, 9, 1, 1), (3, 14, 1, 1),
    -- Where found: Tundra
    (4, 1, 2, 1), (4, 2, 2, 1), (4, 3, 2, 1), (4, 6, 2, 1), (4, 7, 2, 2), (4, 9, 2, 2), (4, 10, 2, 1),
    (4, 11, 2, 1), (4, 12, 2, 1), (4, 14, 2, 1), (4, 16, 2, 1),
    -- Spruce forest
    (5, 5, 2, 1), (5, 9, 2, 1), (5, 11, 2, 1), (5, 12, 2, 1), (5, 13, 2, 1), (5, 15, 2, 1),
    -- Rocky alpine slopes
    (6, 1, 2, 1), (6, 2, 2, 2), (6, 4, 2, 1), (6, 7, 2, 1), (6, 8, 2, 2), (6, 10, 2, 1), (6, 12, 2, 2),
    (6, 14, 2, 1),
    -- Gravel river bars
    (7, 3, 2, 1), (7, 4, 2, 2), (7, 6, 2, 2), (7, 8, 2, 1), (7, 11, 2, 1), (7, 12, 2, 2), (7, 13, 2, 1),
    -- Coat colour. Gray wolf brown 4: tawny wolves, uncertain. Caribou white 8: the pale neck
    -- and mane are taken for a white coat. Moose grey or black 16: a wet coat looks black, rarely.
    (8, 2, 3, 1), (8, 6, 3, 1), (8, 11, 3, 4), (8, 12, 3, 1), (8, 13, 3, 1), (8, 15, 3, 1),
    (9, 2, 3, 2), (9, 11, 3, 1), (9, 13, 3, 16),
    (10, 6, 3, 8), (10, 7, 3, 1), (10, 11, 3, 2), (10, 15, 3, 1),
    -- Bill shape
    (11, 10, 5, 1),
    (12, 5, 5, 2), (12, 16, 5, 1),
    (13, 5, 5, 1),
    -- Flower colour. Mountain avens yellow 8: its yellow centre is taken for the petal colour.
    -- Alpine forget-me-not pink 16: the pink buds, rarely.
    (14, 3, 7, 2), (14, 4, 7, 2), (14, 9, 7, 2), (14, 14, 7, 1),
    (15, 4, 7, 1), (15, 14, 7, 8),
    (16, 1, 7, 16), (16, 3, 7, 2), (16, 8, 7, 1), (16, 9, 7, 1),
    (17, 1, 7, 1), (17, 3, 7, 1),
    -- Number of petals. Arctic lupine five 4: a pea flower's petals are hard to count.
    (18, 4, 8, 1), (18, 8, 8, 1), (18, 9, 8, 1),
    (19, 1, 8, 1), (19, 3, 8, 4),
    (20, 14, 8, 1);

-- Body length in cm. Golden eagle 8: the wingspan taken for the length. Snowshoe hare 4: uncertain.
INSERT INTO numeric_score (feature_id, entity_id, value, normal_min, normal_max, outside_min, outside_max) VALUES
    (4, 2, 1, 33, 40, 28, 45),
    (4, 5, 1, 27, 31, 25, 33),
    (4, 6, 1, 170, 210, 150, 230),
    (4, 7, 1, 130, 160, 120, 175),
    (4, 10, 1, 75, 95, 66, 102),
    (4, 10, 8, 190, 220, 180, 234),
    (4, 11, 1, 105, 140, 100, 160),
    (4, 12, 1, 180, 220, 150, 250),
    (4, 13, 1, 250, 300, 240, 310),
    (4, 15, 4, 38, 50, 36, 52),
    (4, 16, 1, 36, 42, 33, 44.3);

-- Bird shows 'Bill shape' (positive); Bird and Flowering plant hide 'Coat colour', and
-- Flowering plant hides 'Body length' (negative).
INSERT INTO dependency_score (state_id, feature_id, value) VALUES
    (2, 5, 2),
    (2, 3, 1),
    (3, 3, 1),
    (3, 4, 1);

-- The animals have no flower scores: 'Flowers' and its features stay hidden while one remains.
INSERT INTO scoping_score (feature_id, entity_id)
    SELECT f._id, e._id FROM feature f, entity e
    WHERE f._id IN (6, 7, 8) AND e._id IN (2, 5, 6, 7, 10, 11, 12, 13, 15, 16)
    ORDER BY f._id, e._id;
