-- Which kinds of block exist: 1 contacts, 2 numbers, 4 regions.
select (case when exists(select 1 from blocked_contacts) then 1 else 0 end)
    | (case when exists(select 1 from blocked_phones) then 2 else 0 end)
    | (case when exists(select 1 from blocked_regions) then 4 else 0 end)
