update t_dm_item set fname = 'native' where fid = 1;
