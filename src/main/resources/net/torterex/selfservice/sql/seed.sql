-- Seed rows the code expects by id (reference: lists, list items, roles, the generic form-case template,
-- the portal page handlers, the serial-number store and the administrator the agents run as).
-- Administrator user id: 5555A2280D9306BD23975F3BCEB47389 (username admin). Its password is documented in the README.
-- No licence data is seeded. Every statement leaves existing rows alone, so a second install (after an uninstall,
-- which keeps the data) runs the script again without error.

-- Lists (default_id is the first item of each list)
INSERT IGNORE INTO ss_lists (list_id, default_id, subject, description, is_system, is_deleted, created, modified) VALUES
	('00ED1DFEB2098F050000012274E564AF', 'B391248E81DC219A46CB0B8BE167C5E3', 'Case statuses', 'Statuses of cases', 1, 0, NOW(), NOW()),
	('00F9E89D6203E1AB00000121159B3979', '3728ACC7016F0A93EB01660F83C713D3', 'Memo statuses', 'Statuses of memos', 1, 0, NOW(), NOW()),
	('0009A47DD30D261C0000012110DFE58C', '668E703E387779FBFFBA60AE18C8E8AB', 'Attachment statuses', 'Statuses of attachments and form documents', 1, 0, NOW(), NOW()),
	('221003FD1A49F6E10000013775389FFF', '8D88231683C0F8F731E15D89D7D73BD1', 'E-mail statuses', 'Statuses of e-mails', 1, 0, NOW(), NOW()),
	('01DCA04CC85B6E8E0000012E0FCA5C5A', '1F216D31C9E6524C9375A8F3B8A0F6EE', 'Case template categories', 'Categories of case templates', 1, 0, NOW(), NOW()),
	('38A8EC5A82CC072E000001426FD1BB50', '5DEEBAD0931ECA01A6D724667C4145A1', 'Task priorities', 'Priorities of tasks', 1, 0, NOW(), NOW()),
	('527DDC43A963ADAB000001426FD2551F', 'EDAE23151D1464896892B72522C997E1', 'Task categories', 'Categories of tasks', 1, 0, NOW(), NOW()),
	('7F63541BFEB1F0CE0000014D675180FC', '59C070C6CD11BC803B466631A66D397F', 'Currencies', 'Currencies of form fees', 1, 0, NOW(), NOW()),
	('2AEA6BBC7B8DBD1400000159208FEE82', '50B18E43811D06686FF4E096175EBD4B', 'Message template categories', 'Categories of message templates', 1, 0, NOW(), NOW());

-- List items (status holds the StatusListItem.Status name)
INSERT IGNORE INTO ss_listitems (item_id, list_id, subject, alias, status, is_deleted, created, modified) VALUES
	('B391248E81DC219A46CB0B8BE167C5E3', '00ED1DFEB2098F050000012274E564AF', 'New', 'new', 'ACTIVE', 0, NOW(), NOW()),
	('790609E67984416163E4AA3A2AD108A9', '00ED1DFEB2098F050000012274E564AF', 'In progress', 'inprogress', 'ACTIVE', 0, NOW(), NOW()),
	('227D5FFEF96494704DA21E26DCC30513', '00ED1DFEB2098F050000012274E564AF', 'Completed', 'completed', 'COMPLETED', 0, NOW(), NOW()),
	('C6AA95EC516D1ED59E30F8F306DA0E35', '00ED1DFEB2098F050000012274E564AF', 'Closed', 'closed', 'LOCKED', 0, NOW(), NOW()),
	('3728ACC7016F0A93EB01660F83C713D3', '00F9E89D6203E1AB00000121159B3979', 'New', 'new', 'ACTIVE', 0, NOW(), NOW()),
	('F4258D6AF1DF9F9B87AADBC225907FE1', '00F9E89D6203E1AB00000121159B3979', 'Completed', 'completed', 'COMPLETED', 0, NOW(), NOW()),
	('668E703E387779FBFFBA60AE18C8E8AB', '0009A47DD30D261C0000012110DFE58C', 'New', 'new', 'ACTIVE', 0, NOW(), NOW()),
	('A6CB9CD4F91E2F6AFD0606E97002697C', '0009A47DD30D261C0000012110DFE58C', 'Completed', 'completed', 'COMPLETED', 0, NOW(), NOW()),
	('8D88231683C0F8F731E15D89D7D73BD1', '221003FD1A49F6E10000013775389FFF', 'New', 'new', 'ACTIVE', 0, NOW(), NOW()),
	('2C2CE9BCB723145710F05566603CCB14', '221003FD1A49F6E10000013775389FFF', 'Completed', 'completed', 'COMPLETED', 0, NOW(), NOW()),
	('1F216D31C9E6524C9375A8F3B8A0F6EE', '01DCA04CC85B6E8E0000012E0FCA5C5A', 'General', 'general', 'ACTIVE', 0, NOW(), NOW()),
	('5DEEBAD0931ECA01A6D724667C4145A1', '38A8EC5A82CC072E000001426FD1BB50', 'Normal', 'normal', 'ACTIVE', 0, NOW(), NOW()),
	('2E961DF3A61BEB98614151046A69FBEB', '38A8EC5A82CC072E000001426FD1BB50', 'Low', 'low', 'ACTIVE', 0, NOW(), NOW()),
	('081C0BB7E69326423A397F707D49EC31', '38A8EC5A82CC072E000001426FD1BB50', 'High', 'high', 'ACTIVE', 0, NOW(), NOW()),
	('EDAE23151D1464896892B72522C997E1', '527DDC43A963ADAB000001426FD2551F', 'General', 'general', 'ACTIVE', 0, NOW(), NOW()),
	('06A67334D7FF5D60000001530DA2CE90', '527DDC43A963ADAB000001426FD2551F', 'Signature', 'signature', 'ACTIVE', 0, NOW(), NOW()),
	('59C070C6CD11BC803B466631A66D397F', '7F63541BFEB1F0CE0000014D675180FC', 'EUR', 'EUR', 'ACTIVE', 0, NOW(), NOW()),
	('241531BF668AE889ED55526225F05EA3', '7F63541BFEB1F0CE0000014D675180FC', 'USD', 'USD', 'ACTIVE', 0, NOW(), NOW()),
	('50B18E43811D06686FF4E096175EBD4B', '2AEA6BBC7B8DBD1400000159208FEE82', 'General', 'general', 'ACTIVE', 0, NOW(), NOW());

-- Default statuses of the case status list: not submitted New, submitted In progress (what ss:list saves)
INSERT IGNORE INTO ss_metadata (metadata_id, document_id, user_id, datakey, datavalue, is_deleted, created, modified) VALUES
	('3F0C9A1E5B7D4E2A8C6B1D9F0E2A4C6B', '00ED1DFEB2098F050000012274E564AF', NULL, 'caselist.notsubmitted', 'B391248E81DC219A46CB0B8BE167C5E3', 0, NOW(), NOW()),
	('7A2E4C6B8D0F1A3C5E7B9D1F3A5C7E9B', '00ED1DFEB2098F050000012274E564AF', NULL, 'caselist.submitted', '790609E67984416163E4AA3A2AD108A9', 0, NOW(), NOW());

-- Roles
INSERT IGNORE INTO ss_userroles (role_id, rolename, description, is_deleted, created, modified) VALUES
	('D82C9C303767DFE8AA6BF50DCF119748', 'citizen', 'Citizen', 0, NOW(), NOW()),
	('A2AAC04696D89CBC6C56EF934F892410', 'administrator', 'Administrator', 0, NOW(), NOW()),
	('A2AAC04696D89CBC6C56EF934F892411', 'designer', 'Designer', 0, NOW(), NOW()),
	('A2AAC04696D89CBC6C56EF934F892412', 'editor', 'Editor', 0, NOW(), NOW()),
	('00DD3C9F86ABC8D80000012B10B69DA1', 'cloudmanager', 'Cloud manager', 0, NOW(), NOW());

-- Generic form-case template (FormCase.CASETEMPLATE_ID)
INSERT IGNORE INTO ss_casetemplates (casetemplate_id, subject, description, category_id, customclass, timelimit, sec_handle, is_system, is_visible, is_inview, is_secondary, is_deleted, created, modified) VALUES
	('00278849E25F336B0000012E156D54D9', 'Application', 'Generic case template of form applications', '1F216D31C9E6524C9375A8F3B8A0F6EE', NULL, 0, 0, 1, 1, 1, 0, 0, NOW(), NOW());

-- Administrator (verified, not deleted, administrator role)
INSERT IGNORE INTO ss_users (user_id, username, fullname, password, email, idnumber, certificate, homephone, mobilephone, communication, profileimage, lang, is_readonly, is_verified, is_deleted, created, modified) VALUES
	('5555A2280D9306BD23975F3BCEB47389', 'admin', 'Administrator', '2d2a8afadd431e43f73a3c81785b52f5a6ff50429bd65829e2bb35243f792ec981e2a1ca0583b9a9939664a837da8a3a1ed569bd06956790388efa8aabf55cb6', 'admin@localhost', NULL, NULL, NULL, NULL, 'EMAIL', NULL, NULL, 0, 1, 0, NOW(), NOW());

INSERT INTO ss_addresses (reference_id, streetname, city, postcode, state, country)
	SELECT '5555A2280D9306BD23975F3BCEB47389', NULL, NULL, NULL, NULL, NULL FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM ss_addresses WHERE reference_id = '5555A2280D9306BD23975F3BCEB47389');

INSERT INTO ss_userrolemap (user_id, role_id)
	SELECT '5555A2280D9306BD23975F3BCEB47389', 'A2AAC04696D89CBC6C56EF934F892410' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM ss_userrolemap WHERE user_id = '5555A2280D9306BD23975F3BCEB47389' AND role_id = 'A2AAC04696D89CBC6C56EF934F892410');

-- Config: portal page name to handler class, the user the agents run as, the case serial-number store
INSERT IGNORE INTO ss_config (config_id, configkey, configvalue, section, is_visible, is_deleted, created, modified) VALUES
	('7D993B7EC9A68DE57027A9D9616AB52E', 'application.html', 'net.torterex.selfservice.pages.portal.ApplicationPage', 'pages', 1, 0, NOW(), NOW()),
	('1663ADB565C48E5D132539EEDC4D897A', 'applications.html', 'net.torterex.selfservice.pages.portal.ApplicationsPage', 'pages', 1, 0, NOW(), NOW()),
	('76125FF0B620DAD939E24FB5B2BF5AEF', 'attachment.html', 'net.torterex.selfservice.pages.portal.AttachmentPage', 'pages', 1, 0, NOW(), NOW()),
	('810D9D7F22092CD09EF6E7B81E835140', 'case.html', 'net.torterex.selfservice.pages.portal.CasePage', 'pages', 1, 0, NOW(), NOW()),
	('E3D22BB8F3034FFB838B80020552DD14', 'contactmanager.html', 'net.torterex.selfservice.pages.portal.ContactManagerPage', 'pages', 1, 0, NOW(), NOW()),
	('14B2D20C44922B9DE35FEB04AB85A8BB', 'email.html', 'net.torterex.selfservice.pages.portal.EmailPage', 'pages', 1, 0, NOW(), NOW()),
	('08B16F634000220B758A175FA29A5521', 'home.html', 'net.torterex.selfservice.pages.portal.HomePage', 'pages', 1, 0, NOW(), NOW()),
	('530164279ECDFFF987A6FCB9A2335673', 'inbox.html', 'net.torterex.selfservice.pages.portal.InboxPage', 'pages', 1, 0, NOW(), NOW()),
	('5DEFB38F992BED06268727F4D5802170', 'logout.html', 'net.torterex.selfservice.pages.portal.LogoutPage', 'pages', 1, 0, NOW(), NOW()),
	('7229B4D087D3949393FF92E823A25E4C', 'memo.html', 'net.torterex.selfservice.pages.portal.MemoPage', 'pages', 1, 0, NOW(), NOW()),
	('22A50767C0075688A9732F7F4E873715', 'mycases.html', 'net.torterex.selfservice.pages.portal.MyCasesPage', 'pages', 1, 0, NOW(), NOW()),
	('EF1B04668B81A08AA255F7907C0B51E1', 'profile.html', 'net.torterex.selfservice.pages.portal.ProfilePage', 'pages', 1, 0, NOW(), NOW()),
	('CD65ABF440CB87A02AD8B31846E1EAE8', 'search.html', 'net.torterex.selfservice.pages.portal.SearchPage', 'pages', 1, 0, NOW(), NOW()),
	('DBC4B733FB6607CF8CA7E4E64F6042EE', 'task.html', 'net.torterex.selfservice.pages.portal.TaskPage', 'pages', 1, 0, NOW(), NOW()),
	('BD48F1CEE7E5531D93A66DA183321D2E', 'agent.manager.id', '5555A2280D9306BD23975F3BCEB47389', 'agent', 1, 0, NOW(), NOW()),
	('67C1732168540DF3DA8FAC92ECDF635C', 'case.serial.number', '1', 'case', 0, 0, NOW(), NOW());

-- Message providers: the SMS gateway and bank mailbox stand-ins append their messages to these files
INSERT IGNORE INTO ss_config (config_id, configkey, configvalue, section, is_visible, is_deleted, created, modified) VALUES
	('A9F8F61C58BE4424BA3F8805B0DF2DA3', 'sms.file', 'target/sms-messages.txt', 'sms', 1, 0, NOW(), NOW()),
	('40B33E2E03904CBBB96BFE2BE8F92CC8', 'bank.file', 'target/bank-messages.txt', 'bank', 1, 0, NOW(), NOW());
