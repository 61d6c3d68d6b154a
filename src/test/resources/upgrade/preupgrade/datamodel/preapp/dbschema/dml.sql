insert into t_preapp_bill (fid, fname) select 1, 'upgraded' where getdate() is not null;
