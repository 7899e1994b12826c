-- QP central tables read by the central realm, the agent realm in central mode and the session filters.
CREATE TABLE users (
  id INT PRIMARY KEY,
  username VARCHAR(100) NOT NULL UNIQUE,
  password VARCHAR(255),
  status VARCHAR(20) NOT NULL,
  first_name VARCHAR(100),
  last_name VARCHAR(100)
);
CREATE TABLE users_roles (
  user_id INT NOT NULL REFERENCES users(id),
  role_id INT NOT NULL
);
CREATE TABLE role_modules (
  role_id INT NOT NULL,
  module_id VARCHAR(100) NOT NULL
);
CREATE TABLE user_selected_branch (
  user_id INT NOT NULL REFERENCES users(id),
  branch_id INT NOT NULL
);
CREATE TABLE languages (
  id INT PRIMARY KEY,
  locale_code VARCHAR(20) NOT NULL,
  right_to_left BOOLEAN NOT NULL
);
CREATE TABLE users_language (
  user_id INT NOT NULL REFERENCES users(id),
  language_id INT NOT NULL REFERENCES languages(id)
);
CREATE TABLE applications (
  id INT PRIMARY KEY,
  branch_app BOOLEAN
);
CREATE TABLE application_modules (
  id VARCHAR(100) PRIMARY KEY,
  application_id INT NOT NULL REFERENCES applications(id)
);
