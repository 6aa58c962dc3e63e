-- Stand-in schema of the site database: the tables the stand-in SOAP API and DBOperation use.
-- Reloading this script resets everything.

DROP TABLE IF EXISTS integration_data;
DROP TABLE IF EXISTS namespaces;
DROP TABLE IF EXISTS group_members;
DROP TABLE IF EXISTS user_groups;
DROP TABLE IF EXISTS local_users;
DROP TABLE IF EXISTS users;
DROP SEQUENCE IF EXISTS object_id_seq;

-- One sequence for all ids: user1001, group1002, namespace1003, ...
CREATE SEQUENCE object_id_seq START 1001;

CREATE TABLE users (
  id text PRIMARY KEY,
  username text UNIQUE NOT NULL,
  password text,
  email text,
  full_name text,
  organization text,
  locale text,
  time_zone text,
  license_type text,
  super_user boolean DEFAULT false,
  restricted_user boolean DEFAULT false,
  status text NOT NULL DEFAULT 'Active',
  last_login timestamptz,
  date_last_modified timestamptz
);

CREATE TABLE user_groups (
  id text PRIMARY KEY,
  full_name text,
  description text
);

CREATE TABLE group_members (
  group_id text NOT NULL,
  user_id text NOT NULL,
  PRIMARY KEY (group_id, user_id)
);

CREATE TABLE namespaces (
  id text PRIMARY KEY,
  name text UNIQUE NOT NULL
);

CREATE TABLE integration_data (
  namespace_id text NOT NULL,
  project_id text NOT NULL,
  data_key text NOT NULL,
  value text,
  PRIMARY KEY (namespace_id, project_id, data_key)
);

CREATE TABLE local_users (
  username text PRIMARY KEY
);

INSERT INTO users (id, username, password, full_name, email, super_user)
  VALUES ('user' || nextval('object_id_seq'), 'admin', 'admin', 'Site Administrator',
          'admin@localhost', true);
