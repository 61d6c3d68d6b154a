delete from t_dm_item where fname = 'batch';
