-- Tables that the project's SQL reads or writes but never creates.

-- cross-tenant API dispatch (ctsy): the remote tenants, their integration data sources, users
CREATE TABLE ctsy_tenant (id BIGINT PRIMARY KEY, number VARCHAR(50), tenantid VARCHAR(50), accountid VARCHAR(50), enable CHAR(1),
  serverip VARCHAR(200), serverport VARCHAR(10), web_app VARCHAR(100), appid VARCHAR(100), appsecret VARCHAR(200), "USER" VARCHAR(100), org_id BIGINT);
CREATE TABLE isc_database_link (number VARCHAR(50) PRIMARY KEY, databasetype VARCHAR(50), tenantid VARCHAR(50), accountid VARCHAR(50), url VARCHAR(200));
CREATE TABLE bos_user (id BIGINT PRIMARY KEY, number VARCHAR(50), username VARCHAR(100), phone VARCHAR(30));
