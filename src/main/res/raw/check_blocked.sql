-- Why a number is blocked: 1 its contact is blocked, 2 the number is blocked, 4 its region is
-- blocked (an empty region never is); 0 when it is not blocked.
select (case when exists(select 1 from blocked_contacts b join phones p on p.contacts_id = b.contacts_id
            where p.normalized = {normalized}) then 1 else 0 end)
    | (case when exists(select 1 from blocked_phones where normalized = {normalized}) then 2 else 0 end)
    | (case when {region} <> '' and exists(select 1 from blocked_regions where geocoded_location = {region})
            then 4 else 0 end)
