// Stand-in for the back office client library's CaseTemplateRefType: a reference to a case template.
package net.torterex.gdf.data;

public class CaseTemplateRefType extends DocumentBaseRefType {
}
