SELECT c.company_id, c.name, c.is_deleted, c.created, c.modified,
	a.streetname, a.city, a.postcode, a.state, a.country,
	(SELECT COUNT(co.contact_id) FROM ss_contacts co WHERE co.company_id = c.company_id) AS contacts
FROM ss_companies c
LEFT OUTER JOIN ss_addresses a ON a.reference_id = c.company_id
WHERE c.is_deleted = 0
ORDER BY c.name
