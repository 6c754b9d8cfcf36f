/*
 * Walks the nested content definitions of a list of documents and records the path of each field
 * whose kind, together with its enclosing block's multiple or tabular flag, forms one of the
 * CompositionType cases, for example a multiple picklist inside a repeatable block. evaluate fills
 * one shared instance by recursing over each definition's contents and carrying the enclosing
 * block's flags down. add appends QualifiedPaths to per-type lists that are created on demand.
 */
package eu.gartario.esub.iuclid.definition.report;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositionMetrics {
	/**
	 * A key appears only once a path has been added for it, so getCompositions has no entry,
	 * rather than an empty list, for types that never matched.
	 */
	private Map<CompositionType, List<QualifiedPath>> composition = new HashMap<>();

	public Map<CompositionType, List<QualifiedPath>> getCompositions() {
		return composition;
	}
	
	public void add(CompositionType type, QualifiedPath value) {
		if ( !composition.containsKey(type) ) {
			composition.put( type, new ArrayList<>() );
		}
		
		composition.get(type).add( value );
	}
	
	public static CompositionMetrics evaluate( List<DocumentDefinition> docDefs ) {
		CompositionMetrics ret = new CompositionMetrics();
		for (DocumentDefinition docDef : docDefs ) {
			IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(docDef);
			// Top-level contents start with no path and both block flags false, so fields outside
			// any block are never recorded.
			evaluateContents( ret, typeId, null, docDef.getContents(), false, false );
		}
		
		return ret;
	}
	
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	private static void evaluateContents( CompositionMetrics ret, IuclidTypeIdentifier typeId, String path, List<Map<String,Object>> contents, boolean blockMulti, boolean blockTable )
	{
		if ( null == contents )
		{
			return;
		}
		
		for ( Map<String,Object> entry : contents )
		{
			// Names are joined with dots: entry "b" inside block "a" yields "a.b".
			String entryPath = ( path == null ? "" : path + "." ) + entry.get( "name" ).toString();
			// The maintype string must name an IuclidEntityType constant, otherwise valueOf throws
			// IllegalArgumentException.
			QualifiedPath qPath = new QualifiedPath( IuclidEntityType.valueOf( typeId.getMaintype() ), typeId.getSubtype(), entryPath );
			String entryType = entry.get( "type" ).toString();
			// Missing "multiple" is false; any other value is parsed with Boolean.valueOf, so only
			// "true" in any letter case gives true.
			boolean multiple = entry.get( "multiple" ) == null ? false : Boolean.valueOf( entry.get( "multiple" ).toString() );
			
			if ( IuclidItemType.Block.getName().equals( entryType ) )
			{
				boolean tabular = entry.containsKey( "tabular" ) && Boolean.valueOf( entry.get( "tabular" ).toString() );
			    // The child block's own flags replace the parent's rather than combining with
			    // them, so a field in a plain block nested in a tabular block sees blockTable
			    // false.
			    evaluateContents( ret, typeId, entryPath, (List)entry.get( "contents" ), multiple, tabular );
				continue;
			}
			else if ( IuclidItemType.Picklist.getName().equals( entryType ) )
			{
				boolean remarks = entry.get( "remarks" ) == null ? false : Boolean.valueOf( entry.get( "remarks" ).toString() );
				
	            // The two checks are independent: a multiple picklist in a block that is both
	            // multiple and tabular is recorded under both a list type and a tabular type.
	            if ( blockMulti && multiple ) ret.add( remarks ? CompositionType.LIST_MULTI_PICKLIST_WITH_REMARKS : CompositionType.LIST_MULTI_PICKLIST, qPath );
	            if ( blockTable && multiple ) ret.add( remarks ? CompositionType.TABULAR_MULTI_PICKLIST_WITH_REMARKS : CompositionType.TABULAR_MULTI_PICKLIST, qPath );
			}
			else if ( IuclidItemType.DataProtection.getName().equals( entryType ) )
			{
				if ( blockMulti ) ret.add( CompositionType.LIST_DATAPROTECTION, qPath );
	            if ( blockTable ) ret.add( CompositionType.TABULAR_DATAPROTECTION, qPath );
			}
			else if ( IuclidItemType.DocumentReference.getName().equals( entryType ) )
			{
			    // Document references are recorded only inside tabular blocks; repeatable
			    // non-tabular blocks are not counted for them.
			    if ( blockTable && multiple ) ret.add( CompositionType.TABULAR_MULTI_DOCREF, qPath );
			}
			else if ( IuclidItemType.Attachment.getName().equals( entryType ) )
			{
                if ( blockMulti && multiple ) ret.add( CompositionType.LIST_MULTI_ATTACHMENT, qPath );
                if ( blockTable && multiple ) ret.add( CompositionType.TABULAR_MULTI_ATTACHMENT, qPath );
			}
			else if ( IuclidItemType.Text.getName().equals( entryType ) )
			{
			    // Every Text entry is expected to carry a "mimeType"; only "text/html" marks rich
			    // text.
			    boolean isRichText = "text/html".equals( entry.get( "mimeType" ).toString() );
			    
			    if ( blockTable && isRichText ) ret.add( CompositionType.TABULAR_RICHTEXT, qPath );
			}
			
		}
	}
}
