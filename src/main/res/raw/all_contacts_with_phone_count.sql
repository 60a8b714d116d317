-- The number of rows of all_contacts_with_phone.
select count(*) from contacts c
where exists(select 1 from phones p where p.contacts_id = c.id)
