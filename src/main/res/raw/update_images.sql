-- Links the extracted photos (imagesKeys) to the contacts whose device photo they are, and makes
-- the largest one the photo of a contact that has none.
insert or ignore into images(contacts_id, data, file_size)
select distinct c.id, k.hash, k.file_size from imagesKeys k
join data d on d.photo_uri = k.uri or d.photo_thumb_uri = k.uri
join contacts c on c.system_id = d.contact_id;
update contacts set image = (select i.data from images i where i.contacts_id = contacts.id
    order by i.file_size desc limit 1)
where image is null and exists(select 1 from images i where i.contacts_id = contacts.id);
