insert into t_dm_missing (fid) values (1);
