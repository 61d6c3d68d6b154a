-- the entity of the script, card and schema rows of the pre-upgrade test package
create table if not exists preapp_script (id varchar(64) primary key, number varchar(100));
-- the package's form stored under an old number, which a runtime menu of the app shows
insert into t_meta_formdesign (fid, fnumber) values ('preapp_form', 'preapp_old');
insert into T_META_MENURUNTIME (FID, FAPPID, FFORMID) values ('preapp_menu', 'preapp', 'preapp_old');
