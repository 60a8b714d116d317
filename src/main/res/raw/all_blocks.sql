-- The blocked contacts (type 1), numbers (2) and regions (4) whose type is in flag.
select * from (
select c.display_name as data, b.contacts_id as id, 1 as type
from blocked_contacts b left join contacts c on c.id = b.contacts_id
union all
select phone, 0, 2 from blocked_phones
union all
select geocoded_location, 0, 4 from blocked_regions
) where (type & {flag}) != 0
order by type, data
