-- QP agent tables read by the agent realm, the LDAP realm, the SSO realm and the session filters.
-- H2 connections to these tables need NON_KEYWORDS=VALUE, since the realms read a column named value.
CREATE TABLE users (
  id INT PRIMARY KEY,
  username VARCHAR(100) NOT NULL UNIQUE,
  password VARCHAR(255),
  l10n_code VARCHAR(20),
  first_name VARCHAR(100),
  last_name VARCHAR(100)
);
CREATE TABLE user_permissions (
  user_id INT NOT NULL REFERENCES users(id),
  permission VARCHAR(255) NOT NULL
);
CREATE TABLE user_branches (
  user_id INT NOT NULL REFERENCES users(id),
  branch VARCHAR(100) NOT NULL
);
CREATE TABLE system_parameter (
  id VARCHAR(100) PRIMARY KEY,
  value VARCHAR(1024)
);
CREATE TABLE ldap_mappings (
  ldap_group VARCHAR(255) NOT NULL,
  mapping_type VARCHAR(20) NOT NULL,
  mapping VARCHAR(1024) NOT NULL
);
CREATE TABLE applications (
  id INT PRIMARY KEY,
  branch_app BOOLEAN
);
CREATE TABLE application_modules (
  id VARCHAR(100) PRIMARY KEY,
  application_id INT NOT NULL REFERENCES applications(id)
);
