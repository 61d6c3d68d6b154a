insert into t_preapp_bill (fid, fname) values (1, 'upgraded');
