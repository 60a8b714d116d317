-- Builds the app's contacts, names, phones, emails and calls from the mirrored provider rows.
-- Imported rows are keyed by their device ids, so a second build adds only what is new; rows the
-- app made (system_id / data_id null) and the app's own tables are left as they are.
insert or ignore into contacts(system_id, display_name)
select d.contact_id, max(d.display_name) from data d
join rawContacts r on r._id = d.raw_contact_id
where coalesce(r.deleted, 0) = 0 and d.contact_id is not null
group by d.contact_id;
insert or ignore into names(contacts_id, data, data_id)
select c.id, d.data1, d._id from data d join contacts c on c.system_id = d.contact_id
where d.mimetype = 'vnd.android.cursor.item/name' and d.data1 is not null order by d._id;
insert or ignore into phones(contacts_id, data, normalized, data_id)
select c.id, d.data1, d.short_number, d._id from data d join contacts c on c.system_id = d.contact_id
where d.mimetype = 'vnd.android.cursor.item/phone_v2' and d.data1 is not null order by d._id;
insert or ignore into emails(contacts_id, data, data_id)
select c.id, d.data1, d._id from data d join contacts c on c.system_id = d.contact_id
where d.mimetype = 'vnd.android.cursor.item/email_v2' and d.data1 is not null order by d._id;
-- A contact's own phone and email: its primary one, else its first.
update contacts set phone_number = (select p.data from phones p join data d on d._id = p.data_id
    where p.contacts_id = contacts.id order by d.is_primary desc, p.id limit 1)
where phone_number is null;
update contacts set email_id = (select e.id from emails e join data d on d._id = e.data_id
    where e.contacts_id = contacts.id order by d.is_primary desc, e.id limit 1)
where email_id is null;
-- calls_2 is made anew from the calls mirror, one row per call.
delete from calls_2;
insert into calls_2(contacts_id, number, normalized, date, duration, type)
select (select p.contacts_id from phones p where p.normalized = calls.short_number order by p.contacts_id limit 1),
    number, short_number, date, duration, type
from calls order by _id;
