SELECT DISTINCT t.casetemplate_id AS template, t.subject
FROM ss_cases c
INNER JOIN ss_casetemplates t ON t.casetemplate_id = c.casetemplate_id
WHERE c.is_deleted = 0 AND t.is_deleted = 0
AND c.case_id IN (SELECT a.document_id FROM ss_acl a WHERE a.bitmask > 0 AND ((a.entity_type = 1 AND a.entity_id = ?) OR (a.entity_type = 2 AND a.entity_id IN (SELECT tu.targetgroup_id FROM ss_targetgroupusers tu WHERE tu.user_id = ?)) OR (a.entity_type = 3 AND a.entity_id IN (SELECT co.company_id FROM ss_contacts co WHERE co.user_id = ? AND co.is_deleted = 0)) OR (a.entity_type = 4 AND a.entity_id IN (SELECT rm.role_id FROM ss_userrolemap rm WHERE rm.user_id = ?))))
AND t.casetemplate_id <> ?
UNION
SELECT DISTINCT f.template_id AS template, f.subject
FROM ss_cases c
INNER JOIN ss_formtemplates f ON f.template_id = c.formtemplate_id
WHERE c.is_deleted = 0 AND f.is_deleted = 0
AND c.case_id IN (SELECT a.document_id FROM ss_acl a WHERE a.bitmask > 0 AND ((a.entity_type = 1 AND a.entity_id = ?) OR (a.entity_type = 2 AND a.entity_id IN (SELECT tu.targetgroup_id FROM ss_targetgroupusers tu WHERE tu.user_id = ?)) OR (a.entity_type = 3 AND a.entity_id IN (SELECT co.company_id FROM ss_contacts co WHERE co.user_id = ? AND co.is_deleted = 0)) OR (a.entity_type = 4 AND a.entity_id IN (SELECT rm.role_id FROM ss_userrolemap rm WHERE rm.user_id = ?))))
