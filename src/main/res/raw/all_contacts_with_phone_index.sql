-- The A-Z index of all_contacts_with_phone: each first letter and the position of its first row.
with letters as (
    select upper(substr(coalesce(c.display_name, ''), 1, 1)) as first_char, count(*) as n,
        min(coalesce(c.display_name, '') collate nocase) as k
    from contacts c
    where exists(select 1 from phones p where p.contacts_id = c.id)
    group by 1
)
select first_char, (select coalesce(sum(l2.n), 0) from letters l2 where l2.k < letters.k collate nocase) as row_number
from letters
order by k collate nocase
