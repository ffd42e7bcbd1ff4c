/*
 * Turns a recorded edge debug stream into a grid of string cells for display, tagged with the
 * stage and technical step it came from. loadFromEdgeDebugStream reads the stream's metadata and
 * keeps a copy without the internal fields and with missing labels filled in. It then reads each
 * record into a Row of Cells, skipping the same internal fields and attaching per-field error
 * details from the record's w__errors map through createCell. The input stream is closed when
 * loading ends.
 */
package com.tordarel.server.facade.api.resp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.EdgeDebugReader;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;
import org.jetel.wrangler.graph.model.MMetadataField;

public class WranglerDataset {
    /**
     * The library's internal fields plus __recordNumber and wranglerId. Because this one list both
     * strips the exposed metadata and skips record fields, the cells in a row follow the order of
     * the remaining metadata fields.
     */
    private static final List<String> INTERNAL_FIELDS = Stream.concat(MMetadataField.INTERNAL_FIELDS.stream(), Stream.of("__recordNumber", "wranglerId")).collect(Collectors.toUnmodifiableList());

    private DataRecordMetadata metadata;
    private List<Row> grid = new ArrayList<>();
    private int stage;
    private int technicalStep;

    /**
     * value holds the field's text, or null for a null field; error stays null unless the field
     * has an entry in the record's error map.
     */
    public static class Cell {
        public String value;
        public CellError error;
    }

    public static class CellError {
        public String type;
        public List<String> messages = new ArrayList<>();
    }

    public static class Row {
        private List<Cell> cells = new ArrayList<>();

        public Cell getCell(int cellIndex) {
            return cells.get(cellIndex);
        }
    }

    /**
     * Private, so instances come only from loadFromEdgeDebugStream.
     */
    private WranglerDataset(int stage, int technicalStep) {
        this.stage = stage;
        this.technicalStep = technicalStep;
    }

    public DataRecordMetadata getMetadata() {
        return metadata;
    }

    public List<Row> getGrid() {
        return grid;
    }

    public int getStage() {
        return stage;
    }

    public int getTechnicalStep() {
        return technicalStep;
    }

    /**
     * Consumes and closes in, and reads until readRecord returns 0 or less. Every record must
     * carry a w__errors field whose value is a map keyed by field name.
     */
    public static WranglerDataset loadFromEdgeDebugStream(InputStream in, int stage, int technicalStep) throws ComponentNotReadyException, IOException, InterruptedException {
        final WranglerDataset feedback = new WranglerDataset(stage, technicalStep);

        try (InputStream in2 = in) {
            EdgeDebugReader reader = new EdgeDebugReader(in2);
            reader.init();

            final DataRecordMetadata sourceMetadata = reader.getMetadata();

            // Works on a duplicate, so deleting fields and setting labels leave the reader's
            // metadata intact; that metadata still describes the full records read below.
            feedback.metadata = sourceMetadata.duplicate();

            //remove all internal fields to not expose them
            for (String fieldName : INTERNAL_FIELDS) {
                feedback.metadata.delField(fieldName);
            }

            //use field name as label where the label is missing
            for (DataFieldMetadata field : feedback.metadata.getFields()) {
                if (StringUtils.isEmpty(field.getLabel())) {
                    field.setLabel(field.getName());
                }
            }

            // Built from the full source metadata because the stream also holds the internal
            // fields; the one record is reused for every readRecord call.
            DataRecord inputRecord = DataRecordFactory.newRecord(sourceMetadata);

            while (reader.readRecord(inputRecord) > 0) {
                Map<String, Object> errors = (Map<String,Object>) inputRecord.getField("w__errors").getValue();
                Row row = new Row();

                for (DataField field : inputRecord.getFields()) {
                    String fieldName = field.getMetadata().getName();

                    //remove all internal fields to not expose them
                    if (INTERNAL_FIELDS.contains(fieldName)) {
                        continue;
                    }

                    String value = field.isNull() ? null : field.toString();

                    // Null when the field has no error entry, which gives a cell with no error.
                    Map<String, Object> errorsForField = (Map<String,Object>) errors.get(fieldName);

                    Cell cell = createCell(value, errorsForField);

                    row.cells.add(cell);
                }

                feedback.grid.add(row);
            }
        }

        return feedback;
    }

    /**
     * When an error entry exists, its type and messages are copied, and its rawValue, if present,
     * replaces the field's value: a null field with rawValue abc yields a cell showing abc. The
     * entry must have a type, since toString is called on it.
     */
    private static Cell createCell(String value, Map<String, Object> errorsForField) {
        Cell cell = new Cell();

        cell.value = value;

        if (errorsForField != null) {
            CellError error = new CellError();
            error.type = errorsForField.get("type").toString();

            Object replacedValue = errorsForField.get("rawValue");
            if (replacedValue != null) {
                cell.value = replacedValue.toString();
            }

            error.messages = (List) errorsForField.get("messages");

            cell.error = error;
        }

        return cell;
    }
}
