-- the entity of the script, card and schema rows of the pre-upgrade test package
create table if not exists preapp_script (id varchar(64) primary key, number varchar(100));
