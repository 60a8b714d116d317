-- Contacts whose name or one of whose numbers matches, by name, then the numbers of no contact
-- that called or were called, newest first (one row per number).
select 1 as message_type, -1 as call_date, c.phone_number as phone_number, null as normalized,
    null as duration, null as type, null as geocoded_location, c.id as id, c.display_name as display_name,
    c.image as image, c.slot as slot, c.default_action as default_action, c.email_id as email_id,
    0 as part, coalesce(c.display_name, '') as sort_name, 0 as sort_date
from contacts c
where c.display_name like {nameLike}
    or exists(select 1 from phones p where p.contacts_id = c.id and (p.data like {phoneLike} or p.normalized like {phoneLike}))
union all
select 1, max(calls_2.date), calls_2.number, calls_2.normalized, null, null, calls_2.geocoded_location, -1,
    null, null, null, null, null, 1, '', max(calls_2.date)
from calls_2 {unknown} {blockRegions}
where calls_2.contacts_id is null
    and (calls_2.number like {phoneLike} or calls_2.normalized like {phoneLike}) {blockRegionsWhere}
group by calls_2.normalized
order by part, sort_name collate nocase, sort_date desc
