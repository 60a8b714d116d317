-- The number of rows of number_call_logs.
select count(*) from calls_2 where calls_2.normalized = '{normalized}'
