/*
 * Identifies a definition field by entity type, subtype and dotted path. Values are set at
 * construction and exposed through getters, with no setters.
 */
package eu.gartario.esub.iuclid.definition.report;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;

public class QualifiedPath {
	protected IuclidEntityType type;
	protected String subtype;
	protected String path;
	
	public QualifiedPath( IuclidEntityType type, String subtype, String path )
	{
		this.type = type;
		this.subtype = subtype;
		this.path = path;
	}
	
	public IuclidEntityType getType()
	{
		return this.type;
	}
	
	public String getSubtype()
	{
		return this.subtype;
	}
	
	public String getPath()
	{
		return this.path;
	}
}
