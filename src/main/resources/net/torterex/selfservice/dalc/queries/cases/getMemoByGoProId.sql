SELECT m.memo_id, m.case_id, m.parent_id, m.gopro_id, m.createdby_id, m.status_id, m.subject, m.body, m.savecounter, m.responsecount,
	m.is_sent, m.is_fromgopro, m.is_sensitive, m.is_deleted, m.created, m.modified, m.completed, m.modifiedby_id, m.completedby_id
FROM ss_memos m
WHERE (m.gopro_id = ? OR m.gopro_id = ?)
AND m.memo_id IN (SELECT a.document_id FROM ss_acl a WHERE a.bitmask > 0 AND ((a.entity_type = 1 AND a.entity_id = ?) OR (a.entity_type = 2 AND a.entity_id IN (SELECT tu.targetgroup_id FROM ss_targetgroupusers tu WHERE tu.user_id = ?)) OR (a.entity_type = 3 AND a.entity_id IN (SELECT co.company_id FROM ss_contacts co WHERE co.user_id = ? AND co.is_deleted = 0)) OR (a.entity_type = 4 AND a.entity_id IN (SELECT rm.role_id FROM ss_userrolemap rm WHERE rm.user_id = ?))))
