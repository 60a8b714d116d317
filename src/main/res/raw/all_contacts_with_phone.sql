-- The contacts that have a phone, by name.
select c.* from contacts c
where exists(select 1 from phones p where p.contacts_id = c.id)
order by coalesce(c.display_name, '') collate nocase, c.id
