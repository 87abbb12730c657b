-- The tables of a product database that this plug-in reads, and the schema version row.
CREATE TABLE IF NOT EXISTS `users` (
	`id` VARCHAR(128) NOT NULL PRIMARY KEY,
	`lock_counter` INT NOT NULL DEFAULT 0,
	`security_question_lock_counter` INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS `password` (
	`user_id` VARCHAR(128) NOT NULL,
	`row_id` INT NOT NULL,
	`password` VARCHAR(128) NOT NULL,
	PRIMARY KEY (`user_id`, `row_id`)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS `security_question` (
	`user_id` VARCHAR(128) NOT NULL,
	`question` VARCHAR(255) NOT NULL,
	`answer` VARCHAR(255) NOT NULL
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS `application_property` (
	`name` VARCHAR(64) NOT NULL,
	`value` VARCHAR(255) NOT NULL,
	PRIMARY KEY (`name`, `value`)
) ENGINE=InnoDB;
INSERT IGNORE INTO `application_property` (`name`, `value`) VALUES ('version', '2.3.0');
