-- z_im: tables of com.brimerex.zim.entity; load with: mariadb -uroot < conf/schema.sql
CREATE DATABASE IF NOT EXISTS z_im DEFAULT CHARACTER SET utf8mb4;
USE z_im;

CREATE TABLE IF NOT EXISTS appinfo (
    appid VARCHAR(64) NOT NULL PRIMARY KEY,
    appname VARCHAR(128) NOT NULL DEFAULT '',
    appsecret VARCHAR(128) NOT NULL DEFAULT '',
    createtime BIGINT NOT NULL DEFAULT 0,
    updatetime BIGINT NOT NULL DEFAULT 0,
    status SMALLINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS imuser (
    userid INT NOT NULL PRIMARY KEY,
    guserid VARCHAR(64) NOT NULL DEFAULT '',
    appid VARCHAR(64) NOT NULL DEFAULT '',
    createtime BIGINT NOT NULL DEFAULT 0,
    updatetime BIGINT NOT NULL DEFAULT 0,
    lastaccepttime BIGINT NOT NULL DEFAULT 0,
    imtoken VARCHAR(64),
    status SMALLINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS channeluser (
    cuid VARCHAR(64) NOT NULL PRIMARY KEY,
    appid VARCHAR(64) NOT NULL DEFAULT '',
    channelvalue VARCHAR(128) NOT NULL DEFAULT '',
    channeltype VARCHAR(64) NOT NULL DEFAULT '',
    userid INT NOT NULL DEFAULT 0,
    createtime BIGINT NOT NULL DEFAULT 0,
    lastaccepttime BIGINT NOT NULL DEFAULT 0,
    status SMALLINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS channelmessage (
    messageid VARCHAR(64) NOT NULL PRIMARY KEY,
    content TEXT,
    appid VARCHAR(64),
    channeltype VARCHAR(64),
    channelvalue VARCHAR(128),
    senduserid INT NOT NULL DEFAULT 0,
    createtime BIGINT NOT NULL DEFAULT 0,
    status SMALLINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS friendmessage (
    messageid VARCHAR(64) NOT NULL PRIMARY KEY,
    messagetype VARCHAR(64) NOT NULL DEFAULT '',
    content TEXT,
    senduserid INT NOT NULL DEFAULT 0,
    receiveuserid INT NOT NULL DEFAULT 0,
    createtime BIGINT NOT NULL DEFAULT 0,
    status SMALLINT NOT NULL DEFAULT 0
);
