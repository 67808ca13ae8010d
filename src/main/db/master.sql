CREATE TABLE master_version(version INTEGER);
