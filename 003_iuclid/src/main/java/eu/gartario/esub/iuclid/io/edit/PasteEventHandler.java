/*
 * Turns tab-separated clipboard text into rows of cells and writes them into a IUCLID document
 * block or table through the importer. paste is the entry point: transformToCells splits the text,
 * and getAsBlockLines or getAsTabularLines maps the rows onto the target's field definitions as
 * import lines with a start column. paste then builds a header from those field names, blanks
 * columns of unsupported types, runs Importer.importBlock and returns the resulting JSON at the
 * pasted path. The compiled multiline pattern and the client and definition given at construction
 * are shared by every call.
 */
package eu.gartario.esub.iuclid.io.edit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImportLine;
import eu.gartario.esub.iuclid.io.Importer;
import eu.gartario.esub.iuclid.io.util.DocumentTraverseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class PasteEventHandler {

	/**
	 * Matches one quoted cell, at line start or after a tab, whose text contains a tab, CR or LF;
	 * doubled quotes inside count as escaped quotes. Quoted cells without such characters do not
	 * match and keep their quotes.
	 */
	private static final String CLIPBOARD_MULTILINE_REGEX = "(?:^|\\t)(?<val>\"(?:[^\"\\r\\n\\t]|\"\")*+[\\r\\n\\t](?:[^\"]|\"\")*\")";
	private final Pattern CLIPBOARD_MULTILINE_PATTERN;

	private IuclidClient iuclidClient;
	private IuclidDefinition iuclidDef;

	/**
	 * Columns of these item types get their content cleared before import, so pasted text never
	 * lands in them.
	 */
	private final static IuclidItemType[] UNSUPPORTED_TYPES = {IuclidItemType.DataProtection, IuclidItemType.Attachment, IuclidItemType.InventoryReference, IuclidItemType.Block};

	public PasteEventHandler(IuclidClient iuclidClient, IuclidDefinition iuclidDef) {
		this.iuclidClient = iuclidClient;
		this.iuclidDef = iuclidDef;
		// MULTILINE lets ^ match at the start of each clipboard line, not only at the start of the
		// whole text.
		this.CLIPBOARD_MULTILINE_PATTERN = Pattern.compile(CLIPBOARD_MULTILINE_REGEX, Pattern.MULTILINE);
	}

	public PasteEventResult paste(PasteEventDetails eventDetails) {
		List<List<String>> cells = this.transformToCells(eventDetails.isMultiValue(), eventDetails.getContent());
		DocumentDefinition docDef = this.iuclidDef.getDocumentDefinitions().get(eventDetails.getDocumentType());
		IuclidTypeIdentifier typeId = new IuclidTypeIdentifier(docDef);
		JsonNode typeDef = this.iuclidDef.getTypeDefinitions().get(typeId);
		String defPath = DefinitionJsonUtil.convertContentToDefinitionPath(eventDetails.getPath());
		// An empty definition path means the paste targets the document's top level, which counts
		// as both a block and a data protection parent below.
		boolean isRoot = StringUtils.isEmpty(defPath);
		String[] defPathElems = (isRoot ? new String[]{} : defPath.split("\\."));
		JsonNode parentDef = DefinitionJsonUtil.getEntryDefinition(typeDef, defPathElems);
		boolean isBlock = isRoot || IuclidItemType.Block.is(parentDef.get("type").asText());
		boolean isDataProtection = isRoot || IuclidItemType.DataProtection.is(parentDef.get("type").asText());
		boolean isTabular = parentDef.get("tabular") != null && parentDef.get("tabular").asBoolean();
		// Only block or data protection parents (or the root) accept pastes; anything else is
		// rejected before any lines are built.
		if(!isBlock && !isDataProtection) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, "Pasting is only supported in blocks: " + defPath);
		}
		ArrayNode blockContents = (ArrayNode) parentDef.get("contents");

		// Tabular parents take whole rows as table lines; other blocks take one value per row into
		// consecutive fields, as getAsBlockLines does.
		BlockLines blockLines = isTabular ? this.getAsTabularLines(eventDetails, defPath, parentDef, cells) : this.getAsBlockLines(eventDetails, defPath, parentDef, cells);

		String[] headerColumns = new String[blockLines.columnAmount];
		String[] columnNames = new String[blockLines.columnAmount];
		List<Integer> unsupportedColumnIndexes = new ArrayList<>();
		// Header names are taken from the parent's contents starting at startIndex, so column i of
		// each line maps to field startIndex + i; e.g. startIndex 2 and columnAmount 3 yield
		// fields 2, 3 and 4, each prefixed with "defPath.".
		for(int i=0; i < blockLines.columnAmount; i++) {
			int headerColumnIndex = blockLines.startIndex + i;
			JsonNode headerColumnDef = blockContents.get(headerColumnIndex);
			columnNames[i] = headerColumnDef.get("name").asText();
			headerColumns[i] = (StringUtils.isEmpty(defPath) ? "" : defPath + ".") + columnNames[i];
			String headerType = headerColumnDef.get("type").asText();
			if(Arrays.stream(UNSUPPORTED_TYPES).anyMatch(unsupportedType -> unsupportedType.is(headerType))) {
				unsupportedColumnIndexes.add(i);
			}
		}
		ImportLine headerLine = new ImportLine(0, headerColumns);
		for(ImportLine line: blockLines.lines) {
			// Indexes are relative to the pasted columns, matching positions within each line's
			// content rather than within the parent's contents.
			for(int unsupportedIndex: unsupportedColumnIndexes) {
				line.clearContentAtIndex(unsupportedIndex);
			}
		}

		IuclidEntityType parentType = IuclidEntityType.valueOf(eventDetails.getParentType());
		Importer importer = new Importer(this.iuclidClient, parentType, eventDetails.getParentId(), eventDetails.getDocumentId(), this.iuclidDef, true);
		// Empty lines are kept so that row positions in the pasted range are preserved.
		importer.setRemoveEmptyLines(false);

		ImportJob pastedJob = importer.importBlock(eventDetails.getDocumentId(), typeId, typeDef, headerLine, blockLines.lines);
		// The importer returns the whole document JSON; for a non-root path only the node at the
		// definition path goes into the result.
		JsonNode pastedContent = defPathElems.length == 0 ? pastedJob.getJson() : DocumentTraverseUtil.getByDefinitionPath(pastedJob.getJson(), defPathElems);
		PasteEventResult result = new PasteEventResult();
		result.setDetails(eventDetails);
		result.setColumnNames(columnNames);
		result.getEnvelope().add(pastedContent);
		result.setExtension(pastedJob.getExtension());
		return result;
	}

	/**
	 * Maps a vertical selection onto consecutive fields of a non-tabular block: the first cell of
	 * each row fills the next field, so all rows become one import line. Pasting stops before the
	 * first nested Block field found from the target field onward; e.g. with fields [a, b,
	 * c(Block), d], three rows pasted at b keep only the first row, giving startIndex 1 and
	 * columnAmount 1. If the target field is itself a Block, no rows are kept.
	 */
	public BlockLines getAsBlockLines(PasteEventDetails eventDetails, String defPath, JsonNode parentDef, List<List<String>> cells) {
		List<String> blockFieldNames = new ArrayList<>();
		ArrayNode blockContents = (ArrayNode) parentDef.get("contents");
		blockContents.elements().forEachRemaining(child -> blockFieldNames.add(child.get("name").asText()));

		int blockFieldIndex = blockFieldNames.indexOf(eventDetails.getField());
		if(blockFieldIndex < 0) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, "Cannot find field <" + eventDetails.getField() + "> to paste into within block path: " + defPath);
		}

		Optional<String> nextBlockName = Optional.empty();
		for(int i=blockFieldIndex; i < blockFieldNames.size(); i++) {
			if(IuclidItemType.Block.is(blockContents.get(i).get("type").asText())) {
				nextBlockName = Optional.of(blockFieldNames.get(i));
				break;
			}
		}

		int blockPasteLimit = nextBlockName.isPresent() ? blockFieldNames.indexOf(nextBlockName.get()) : blockFieldNames.size();
		int blockPasteAmount = blockPasteLimit - blockFieldIndex;
		if(cells.size() > blockPasteAmount) {
			cells = cells.subList(0, blockPasteAmount);
		}

		List<ImportLine> lines = new ArrayList<>();
		lines.add(new ImportLine(0, cells.stream().map(line -> line.get(0)).collect(Collectors.toList())));
		return new BlockLines(blockFieldIndex, cells.size(), lines);
	}

	/**
	 * Each clipboard row becomes one table line numbered from 1, with its cells placed from the
	 * column named by the target field onward. The widest row sets columnAmount; e.g. rows of
	 * three cells pasted at column index 3 of a five-column table give 3 + 3 > 5 and are rejected.
	 */
	public BlockLines getAsTabularLines(PasteEventDetails eventDetails, String defPath, JsonNode parentDef, List<List<String>> cells) {
		List<ImportLine> lines = IntStream.range(0, cells.size()).mapToObj(idx -> new ImportLine(idx+1, cells.get(idx))).collect(Collectors.toList());

		ArrayNode tableColumnDefs = (ArrayNode) parentDef.get("contents");
		int startIndex = IntStream.range(0, tableColumnDefs.size())
			.filter(idx -> tableColumnDefs.get(idx).get("name").asText().equals(eventDetails.getField()))
			.findFirst().orElse(-1);
		if(startIndex < 0) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, "Field <" + eventDetails.getField() + "> is not known in block at path: " + defPath);
		}

		// lines is never empty here, since transformToCells always returns at least one row.
		int maxColumns = lines.size() == 1 ? lines.get(0).getContent().length : lines.stream().map(line -> line.getContent().length).max(Integer::compare).get();

		if(startIndex + maxColumns > tableColumnDefs.size()) {
			throw new IuclidException(IuclidError.IE_1000_GENERAL_ERROR, "Pasted values exceed available columns in tabular block definition: " + defPath);
		}

		return new BlockLines(startIndex, maxColumns, lines);
	}

	/**
	 * Splits clipboard text into rows of tab-separated cells. Quoted cells that contain tabs or
	 * line breaks are first swapped for random UUIDs so splitting cannot break them, then restored
	 * with the outer quotes removed and doubled quotes unescaped.
	 */
	private List<List<String>> transformToCells(boolean isMultiValue, String content) {
		// detect and replace multiline cells with uuids
		Map<String, String> multilineContentByUUID = new HashMap<>();
		Matcher multilineMatcher = CLIPBOARD_MULTILINE_PATTERN.matcher(content);
		while(multilineMatcher.find()) {
			String uuid = UUID.randomUUID().toString();
			String multilineText = multilineMatcher.group("val").replaceAll("\"\"", "\"").replaceAll("^\"|\"$", "");
			multilineContentByUUID.put(uuid, multilineText);
			StringBuilder contentBuffer = new StringBuilder(content);
			content = contentBuffer.replace(multilineMatcher.start("val"), multilineMatcher.end("val"), uuid).toString();
			// Replacing changes the string and its offsets, so the matcher restarts on the new
			// content; the UUID holds no quotes, so replaced cells are not found again.
			multilineMatcher.reset(content);
		}

		// split up the lines into tab separated cells and restore the multiline cells
		String[] lines = content.replaceAll("\r", "").split("\n", -1);
		int maxLineSize = 0;
		List<List<String>> cells = new ArrayList<>();

		for(String line: lines) {
			List<String> row = Arrays.stream(line.split("\t", -1)).map(l -> multilineContentByUUID.getOrDefault(l, l)).collect(Collectors.toList());
			maxLineSize = Math.max(row.size(), maxLineSize);
			cells.add(row);
		}

		// remove a likely empty last line
		if(cells.size() > 1 && StringUtils.isEmpty(String.join("", cells.get(cells.size()-1)))) {
			cells.remove(cells.size()-1);
		}

		// In multi-value mode all rows collapse into one row whose cell i joins column i of every
		// row; e.g. rows [x, y] and [z, w] give [x";z, y";w]. A column absent from every row stays
		// null.
		if(isMultiValue) {
			String[] multiValueCells = new String[maxLineSize];
			for(List<String> row: cells) {
				for(int i=0; i < row.size(); i++) {
					// the values of each column are joined into a single multi-value cell
					String singleValue = row.get(i);
					String multiValue = this.joinMultiValueInCell(multiValueCells[i], singleValue);
					multiValueCells[i] = multiValue;
				}
			}
			cells.clear();
			cells.add(Arrays.asList(multiValueCells));
		}
		return cells;
	}

	/**
	 * Adds a secondary value to a possibly empty or non-empty multi value string
	 * @param val1: previously joined values. may be null. then val2 is the first (and only) entry.
	 * @param val2: new value to add
	 * @return the joined multi value string
	 */
	private String joinMultiValueInCell(String val1, String val2) {
		if(val1 == null) {
			return val2;
		}
		if(val2 == null) {
			return val1;
		}
		return val1 + "\";" + val2;
	}

	/**
	 * Represents lines to be pasted at a position into an existing iuclid array
	 */
	class BlockLines {
		/**
		 * startIndex is the index in the parent's contents of the first pasted field; columnAmount
		 * is how many consecutive fields the lines cover.
		 */
		public int startIndex;
		public int columnAmount;
		public List<ImportLine> lines;

		public BlockLines(int startIndex, int columnAmount, List<ImportLine> lines) {
			this.startIndex = startIndex;
			this.columnAmount = columnAmount;
			this.lines = lines;
		}
	}

}
