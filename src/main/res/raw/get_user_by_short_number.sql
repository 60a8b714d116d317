-- The contact that owns the normalized number.
select c.* from contacts c
join phones p on p.contacts_id = c.id
where p.normalized = '{number}'
order by c.id
limit 1
