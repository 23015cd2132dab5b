/*
 * Admin form for choosing which field of a form template supplies the computed case name, and
 * whether that name is used as a prefix. Both choices are stored as metadata entries on the
 * template, under the keys held in the two constants. queryOpen pre-fills the form from those
 * entries when it opens in create mode with a template_id request parameter. doXML adds a tree of
 * the template's sections and fields for GoPro templates so a field can be picked, and querySave
 * and doSave normalise and store the choice before sending the user back to the template's edit
 * page.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class WebCaseNamer extends WebForm {
	/**
	 * Metadata key whose value is the id of the field chosen to name cases.
	 */
	private static final String CaseNamePlaceHolder = "ComputedCaseNameHookin";

	/**
	 * Metadata key whose value is the text "true" or "false", written by doSave from is-prefix and
	 * compared with "true" in queryOpen.
	 */
	private static final String UseCaseNamePrefix = "ComputedCaseNamePrefix";

	public WebCaseNamer() {
		add(new Field("template-id"));
		add(new Field("field-id"));
		add(new Field("is-goproform", 2));
		add(new Field("is-prefix", 2));
	}

	@Override
	public void doSave(WebContext context, Form data) throws BirdException {
		try {
			String templateId = data.getString("template-id");

			// The save fails if the posted template id no longer resolves to a template, because
			// both metadata entries are attached to that template's id.
			FormTemplate ft = FormService.getFormTemplate(templateId, true);
			if (ft == null) {
				throw new BirdException(
						"The parent form template was not found!");
			}

			MetaData meta = ft.getMetaDataByKey(CaseNamePlaceHolder);
			MetaData metaPrefix = ft.getMetaDataByKey(UseCaseNamePrefix);

			String selectedField = data.getString("field-id");

			// An existing entry is either repointed to the newly selected field or, when no valid
			// field was selected, flagged deleted; either way it goes through updateMetaData. With
			// no existing entry, one is created only when a field was selected, so clearing the
			// selection on a template that never had one writes nothing.
			if (meta != null) {
				if (StringUtil.isValid(selectedField)) {
					meta.setValue(selectedField);
				} else {
					meta.setDeleted(true);
				}
				ConfigService.updateMetaData(meta);
			} else {
				if (StringUtil.isValid(selectedField)) {
					meta = new MetaData();
					meta.setKey(CaseNamePlaceHolder);
					meta.setReferenceId(ft.getId());
					meta.setValue(selectedField);
					ConfigService.createMetaData(meta);
				}
			}

			// Unlike the field entry, the prefix entry is always kept: it is updated if present
			// and created otherwise, so every save leaves one on the template holding "true" or
			// "false".
			if (metaPrefix != null) {
				metaPrefix.setValue(String.valueOf(data
						.getBoolean("is-prefix")));
				ConfigService.updateMetaData(metaPrefix);
			} else {
				metaPrefix = new MetaData();
				metaPrefix.setKey(UseCaseNamePrefix);
				metaPrefix.setReferenceId(ft.getId());
				metaPrefix.setValue(String.valueOf(data
						.getBoolean("is-prefix")));
				ConfigService.createMetaData(metaPrefix);
			}

			// Sends the user back to the template's edit page, anchored at the casenamer section.
			context.setRedirectPage("ss:formtemplate", "edit&id="
					+ ft.getId() + "#casenamer");
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	public boolean querySave(WebContext context, Form data)
			throws BirdException {
		// Replaces the posted value with the Boolean that getBoolean reads from it, so is-prefix
		// holds an explicit true or false before doSave stores it as text.
		data.put("is-prefix", Boolean.valueOf(data.getBoolean("is-prefix")));
		return true;
	}

	@Override
	public boolean queryOpen(WebContext context, Form data)
			throws BirdException {
		super.queryOpen(context, data);
		try {
			// Only create mode pre-fills, taking the template from the template_id request
			// parameter; when that parameter is absent the form keeps whatever the framework
			// loaded.
			if (data.isCreate()) {
				String templateId = context.getRequest().getParameter(
						"template_id");
				if (templateId != null) {
					FormTemplate ft = FormService
							.getFormTemplate(templateId, false);
					if (ft == null) {
						throw new BirdException("Invalid template Id");
					}

					data.put("template-id", ft.getId());
					data.put("is-goproform",
							Boolean.valueOf(ft instanceof GoProFormTemplate));
					MetaData meta = ft.getMetaDataByKey(CaseNamePlaceHolder);
					if ((meta != null) && (meta.getValue() != null)) {
						data.put("field-id", meta.getValue());
					}

					// A stored value other than exactly "true", or no entry at all, shows the
					// prefix option as false.
					MetaData prefixMeta = ft.getMetaDataByKey(UseCaseNamePrefix);
					if ((prefixMeta != null)
							&& ("true".equals(prefixMeta.getValue()))) {
						data.put("is-prefix", Boolean.valueOf(true));
					} else
						data.put("is-prefix", Boolean.valueOf(false));
				}
			}
			return true;
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		try {
			String templateId = null;

			// The template id comes from a different request parameter in each mode: template_id
			// when creating, tid when editing or opening; in any other mode no tree is produced.
			if (data.isCreate()) {
				templateId = context.getRequest().getParameter("template_id");
			} else if ((data.isEdit()) || (data.isOpen())) {
				templateId = context.getRequest().getParameter("tid");
			}
			FormTemplate ft;
			if (templateId != null) {
				ft = FormService.getFormTemplate(templateId, true);
				if (ft == null) {
					throw new BirdException("Invalid template Id");
				}
				data.put("template-id", ft.getId());
				data.put("is-goproform",
						Boolean.valueOf(ft instanceof GoProFormTemplate));

				// Only GoPro templates get a field tree under the static element; for other
				// templates the page lists no fields to choose from.
				if ((ft instanceof GoProFormTemplate)) {
					Element elTree = generateApplicationTree(ft);
					el.add(elTree);
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (FormException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Builds a tree element with one section child per section label found in the template's
	 * application form document. Each section holds a field child for every labelled field: its
	 * text is the field label, id and name come from the field's attributes, and is-valid is
	 * "true" only for text-type fields. If the template has no application form document, the tree
	 * is returned empty.
	 */
	private Element generateApplicationTree(FormTemplate template)
			throws FormException {
		Document doc = FormsUtil.getApplicationForm(template);

		Element el = DocumentHelper.createElement("tree");

		if (doc != null) {
			double schemaVersion = template.getSchemaVersion();
			// 2.x schemas use the gpf namespace, older ones use upper-case element names
			if ((schemaVersion >= 2.0D) && (schemaVersion < 3.0D)) {
				Map uris = new HashMap();
				uris.put("gpf", "http://rep.torterex.net/gpf/xml/schemas/");

				String xpathQuery = "//gpf:section/gpf:label";
				// Fields are looked up relative to the section that owns the label: direct input,
				// range, selection and lookup children, plus inputs nested one group deep.
				String xpathFields = "gpf:input|gpf:group/gpf:input|gpf:range|gpf:selection|gpf:lookup";

				XPath xpath = doc.createXPath(xpathQuery);
				xpath.setNamespaceURIs(uris);

				List<Element> list = xpath.selectNodes(doc);
				for (Node node : list) {
					String sectionLabel = node.getText();

					Element section = el.addElement("section");
					section.addAttribute("label", sectionLabel);

					xpath = node.getParent().createXPath(xpathFields);
					xpath.setNamespaceURIs(uris);

					List fieldNodes = xpath.selectNodes(node.getParent());
					Iterator itFields = fieldNodes.iterator();
					while (itFields.hasNext()) {
						Node fieldNode = (Node) itFields.next();

						xpath = fieldNode.createXPath("gpf:label");
						xpath.setNamespaceURIs(uris);

						// Fields without a label are skipped. Both id and name take the id
						// attribute, and the type test ignores case, so "Text" also counts as
						// valid.
						Node fieldLabelNode = xpath.selectSingleNode(fieldNode);
						if (fieldLabelNode != null) {
							Element field = section.addElement("field");
							field.setText(fieldLabelNode.getText());
							field.addAttribute("id",
									fieldNode.valueOf("@id"));
							field.addAttribute("name",
									fieldNode.valueOf("@id"));
							field.addAttribute(
									"is-valid",
									String.valueOf(fieldNode.valueOf("@type")
											.equalsIgnoreCase("text")));
						}
					}
				}
			} else {
				String xpath = "//sections/section/sectionlabel";
				String xpathFields = "fields/field";
				// The lower-case paths are upper-cased before use, so the query actually run is
				// //SECTIONS/SECTION/SECTIONLABEL and fields are matched as FIELDS/FIELD.
				List nodeList = doc.selectNodes(xpath.toUpperCase());
				if ((nodeList != null) && (nodeList.size() > 0)) {
					Iterator it = nodeList.iterator();
					while (it.hasNext()) {
						Node node = (Node) it.next();

						String sectionLabel = node.getText();

						Element section = el.addElement("section");
						section.addAttribute("label", sectionLabel);

						List fieldNodes = node.getParent().selectNodes(
								xpathFields.toUpperCase());

						Iterator itFields = fieldNodes.iterator();
						while (itFields.hasNext()) {
							Node fieldNode = (Node) itFields.next();

							Node fieldLabelNode = fieldNode
									.selectSingleNode("FIELDLABEL");
							if (fieldLabelNode != null) {
								Element field = section.addElement("field");
								field.setText(fieldLabelNode.getText());
								field.addAttribute("id",
										fieldNode.valueOf("@ID"));
								field.addAttribute("name",
										fieldNode.valueOf("@NAME"));
								// Here id and name come from separate ID and NAME attributes, and
								// TYPE must be exactly "TEXT", so a lower-case "text" is marked
								// not valid.
								field.addAttribute("is-valid",
										String.valueOf(fieldNode
												.valueOf("@TYPE").equals("TEXT")));
							}
						}
					}
				}
			}
		}
		return el;
	}
}
