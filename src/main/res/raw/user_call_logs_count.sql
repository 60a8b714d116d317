-- The number of rows of user_call_logs.
select count(*) from calls_2 where calls_2.contacts_id = {id}
