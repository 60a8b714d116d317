-- A contact's score is the number of its calls.
update contacts set score = (select count(*) from calls_2 where calls_2.contacts_id = contacts.id);
