-- The missed calls (CallLog.Calls.MISSED_TYPE) after test_date, newest first, in the row shape of
-- the notifications list.
select 1 as message_type, calls_2.date as call_date, calls_2.number as phone_number,
    calls_2.normalized as normalized, calls_2.duration as duration, calls_2.type as type,
    calls_2.geocoded_location as geocoded_location, coalesce(calls_2.contacts_id, -1) as id,
    c.display_name as display_name, c.image as image, c.slot as slot, c.default_action as default_action, c.email_id as email_id
from calls_2 {unknown} {blockRegions}
left join contacts c on c.id = calls_2.contacts_id
where calls_2.type = 3 and calls_2.date > {test_date} {private} {blockRegionsWhere}
group by calls_2.id
order by calls_2.date desc
