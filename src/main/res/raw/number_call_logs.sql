-- The calls of one normalized number, newest first.
select calls_2.number as number, calls_2.duration as duration, calls_2.date as date, calls_2.type as type,
    0 as face_zoom, c.display_name as display_name, c.image as image
from calls_2
left join contacts c on c.id = calls_2.contacts_id
where calls_2.normalized = '{normalized}'
order by calls_2.date desc
