-- Coordinator tables of the base database. Run once when the base database is first opened.
-- Statements are separated by semicolons, so no semicolon may appear inside a statement or comment.

-- Transaction scenes: one row per scene code, created when a scene is first used.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tx_scenes (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR(100) NOT NULL,
    fname VARCHAR(200) DEFAULT '' NOT NULL,
    ftx_type INT DEFAULT 0 NOT NULL,
    fbusiness_type VARCHAR(100) DEFAULT '' NOT NULL,
    ftenant_id VARCHAR(100) DEFAULT '' NOT NULL,
    faccount_id BIGINT DEFAULT 0 NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

CREATE UNIQUE INDEX IF NOT EXISTS idx_cbs_dtx_tx_scenes_code ON t_cbs_dtx_tx_scenes (fcode);

-- Global transactions: one row per xid.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_transaction (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    ftx_type INT DEFAULT 0 NOT NULL,
    fscenes_tx_id BIGINT DEFAULT 0 NOT NULL,
    fstatus INT DEFAULT 0 NOT NULL,
    fsecondstatus INT DEFAULT 0 NOT NULL,
    ftenant_id VARCHAR(100) DEFAULT '' NOT NULL,
    faccount_id BIGINT DEFAULT 0 NOT NULL,
    frollback_reason CLOB,
    fmodel INT DEFAULT 0 NOT NULL,
    fparent_xid VARCHAR(100) DEFAULT '' NOT NULL,
    fsource_branch_id VARCHAR(100) DEFAULT '' NOT NULL,
    fserializer VARCHAR(500) DEFAULT '' NOT NULL,
    froute_key VARCHAR(100) DEFAULT '' NOT NULL,
    frun_mq_model INT DEFAULT 0 NOT NULL,
    fasync_commit INT DEFAULT 0 NOT NULL,
    fasync_rollback INT DEFAULT 0 NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

CREATE UNIQUE INDEX IF NOT EXISTS idx_cbs_dtx_transaction_xid ON t_cbs_dtx_transaction (fxid);

-- Branches of a global transaction. A cascaded branch names its parent branch and its child seq,
-- a root branch has an empty parent branch id and child seq 0. fprepared is 1 once a TCC try ran.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    fbranch_id VARCHAR(100) NOT NULL,
    fseq BIGINT DEFAULT 0 NOT NULL,
    ftx_type INT DEFAULT 0 NOT NULL,
    fcloud_id VARCHAR(100) DEFAULT '' NOT NULL,
    fapp_id VARCHAR(100) DEFAULT '' NOT NULL,
    fresource VARCHAR(500) DEFAULT '' NOT NULL,
    fbranch_code VARCHAR(100) DEFAULT '' NOT NULL,
    fparam_type VARCHAR(1000) DEFAULT '' NOT NULL,
    fparas CLOB,
    fparas_bytes BLOB,
    fbiz_id CLOB,
    fstatus INT DEFAULT 0 NOT NULL,
    fprepared INT DEFAULT 0 NOT NULL,
    fresult CLOB,
    fparent_branch_id VARCHAR(100) DEFAULT '',
    fchild_seq BIGINT DEFAULT 0 NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

CREATE UNIQUE INDEX IF NOT EXISTS idx_cbs_dtx_branch_xid ON t_cbs_dtx_branch (fxid, fbranch_id);

CREATE INDEX IF NOT EXISTS idx_cbs_dtx_branch_parent ON t_cbs_dtx_branch (fxid, fparent_branch_id);

-- Business ids linked to a global transaction (business info, TCC locks and branch bizIds).
CREATE TABLE IF NOT EXISTS t_cbs_dtx_business (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    fbranch_id VARCHAR(100) DEFAULT '' NOT NULL,
    fbusiness_id VARCHAR(500) DEFAULT '' NOT NULL,
    fbusiness_type VARCHAR(100) DEFAULT '' NOT NULL,
    fcreate_time TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_cbs_dtx_business_xid ON t_cbs_dtx_business (fxid);

CREATE INDEX IF NOT EXISTS idx_cbs_dtx_business_id ON t_cbs_dtx_business (fbusiness_id);

-- Data a TCC branch saves during try, deleted after its confirm or cancel.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tcc_branchdata (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    fbranch_id VARCHAR(100) NOT NULL,
    fdata VARCHAR(1000),
    ftype VARCHAR(10) DEFAULT '0' NOT NULL,
    fcreate_time TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_cbs_dtx_tcc_branchdata ON t_cbs_dtx_tcc_branchdata (fxid, fbranch_id);

-- The phase a TCC branch has reached.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tcc_section (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    fbranch_id VARCHAR(100) NOT NULL,
    fsection VARCHAR(10) DEFAULT '0' NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

-- The local tables set up on each business route, with their version.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_biztable_meta (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdbroute_key VARCHAR(100) NOT NULL,
    ftable_name VARCHAR(100) NOT NULL,
    fversion INT DEFAULT 0 NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

-- What the coordinator did: one row per action, result 1 for success and -1 for failure.
CREATE TABLE IF NOT EXISTS t_cbs_dtx_action_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fxid VARCHAR(100) NOT NULL,
    fseq BIGINT DEFAULT 0 NOT NULL,
    fbranch_id VARCHAR(100) DEFAULT '' NOT NULL,
    faction_type VARCHAR(100) DEFAULT '' NOT NULL,
    fresult INT DEFAULT 0 NOT NULL,
    fremark CLOB,
    ftrigger_type INT DEFAULT 0 NOT NULL,
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_cbs_dtx_action_log_xid ON t_cbs_dtx_action_log (fxid);
