SELECT d.document_id, d.case_id, d.parent_id, d.gopro_id, d.createdby_id, d.status_id, d.subject, d.body, d.filesize, d.filename, d.mimetype,
	d.savecounter, d.responsecount, d.is_sent, d.is_fromgopro, d.is_sensitive, d.is_signed, d.is_signaturepending, d.is_deleted,
	d.created, d.modified, d.completed, d.modifiedby_id, d.completedby_id, d.classname, c.formtemplate_id
FROM ss_documents d
LEFT OUTER JOIN ss_cases c ON c.case_id = d.case_id
WHERE d.createdby_id = ?
AND d.document_id IN (SELECT a.document_id FROM ss_acl a WHERE a.bitmask > 0 AND ((a.entity_type = 1 AND a.entity_id = ?) OR (a.entity_type = 2 AND a.entity_id IN (SELECT tu.targetgroup_id FROM ss_targetgroupusers tu WHERE tu.user_id = ?)) OR (a.entity_type = 3 AND a.entity_id IN (SELECT co.company_id FROM ss_contacts co WHERE co.user_id = ? AND co.is_deleted = 0)) OR (a.entity_type = 4 AND a.entity_id IN (SELECT rm.role_id FROM ss_userrolemap rm WHERE rm.user_id = ?))))
ORDER BY d.created DESC
