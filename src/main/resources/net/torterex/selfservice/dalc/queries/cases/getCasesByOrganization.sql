SELECT c.*
FROM ss_cases c
WHERE c.organization_id = ?
AND c.case_id IN (SELECT a.document_id FROM ss_acl a WHERE a.bitmask > 0 AND ((a.entity_type = 1 AND a.entity_id = ?) OR (a.entity_type = 2 AND a.entity_id IN (SELECT tu.targetgroup_id FROM ss_targetgroupusers tu WHERE tu.user_id = ?)) OR (a.entity_type = 3 AND a.entity_id IN (SELECT co.company_id FROM ss_contacts co WHERE co.user_id = ? AND co.is_deleted = 0)) OR (a.entity_type = 4 AND a.entity_id IN (SELECT rm.role_id FROM ss_userrolemap rm WHERE rm.user_id = ?))))
ORDER BY c.modified DESC
