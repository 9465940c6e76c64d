/*
 * Builds the grid for a risk heat map and maps a pair of scores onto one of its cells. create
 * loads only records whose enable is 1 and status is C. The x axis comes from result effect
 * records and the y axis from occurrence possibility records, each band holding an id key, a name
 * and a score range. Each risk level evaluation record becomes a cell named and coloured after its
 * risk level. Cell keys join the x key and the y key with a hyphen, in that order both when cells
 * are built and when getCellModelKey looks one up, so a score pair resolves to the key of a built
 * cell. The three list references are fixed once the model exists, though their elements stay
 * mutable.
 */
package kd.data.rsa.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.rsa.enums.HeatDiagramColorEnum;

public class RiskHeatMapModel implements Serializable {

    private static final long serialVersionUID = 6945047405930756155L;

    /**
     * Used both to join and to split cell keys. String.split reads it as a regular expression,
     * where a lone hyphen matches itself.
     */
    private final static String REGEX = "-";

    private final List<XAxisModel> xAxisModelList;

    private final List<YAxisModel> yAxisModelList;

    private final List<CellModel> cellModelList;


    public RiskHeatMapModel(List<XAxisModel> xAxisModelList, List<YAxisModel> yAxisModelList,
                            List<CellModel> cellModelList) {
        this.xAxisModelList = xAxisModelList;
        this.yAxisModelList = yAxisModelList;
        this.cellModelList = cellModelList;
    }

    /**
     * Reads all three entities through the platform cache, with the same enable and status filters
     * on each.
     */
    public static RiskHeatMapModel create() {

        QFilter enableFilter = new QFilter("enable","=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> occurMap =
                BusinessDataServiceHelper.loadFromCache(
                        "rsa_occurpossibility",
                        "id,name,scorefrom,scoreto",
                        new QFilter[]{enableFilter, statusFilter});

        Map<Object, DynamicObject> resultMap =
                BusinessDataServiceHelper.loadFromCache(
                        "rsa_resulteffect",
                        "id,name,scorefrom,scoreto",
                        new QFilter[]{enableFilter, statusFilter});

        Map<Object, DynamicObject> levelEvalMap =
                BusinessDataServiceHelper.loadFromCache(
                        "rsa_risklevelevacriteria",
                        "id,occurpossibilityid,resulteffectid,risklevelid.name,risklevelid.heatdiacolor",
                        new QFilter[]{enableFilter, statusFilter});

        // Bands are sorted by their lower bound, so each axis runs from low to high scores.
        List<XAxisModel> xAxisModelList =
                resultMap.values().stream().map(
                        (resultDy) -> {
                            String key = resultDy.get("id").toString();
                            String label = resultDy.getString("name");
                            int min = resultDy.getInt("scorefrom");
                            int max = resultDy.getInt("scoreto");
                            return new XAxisModel(key, label, min, max);
                        }).sorted(Comparator.comparing(xAxisModel -> xAxisModel.min)).collect(Collectors.toList());

        List<YAxisModel> yAxisModelList =
                occurMap.values().stream().map(
                        (resultDy) -> {
                            String key = resultDy.get("id").toString();
                            String label = resultDy.getString("name");
                            int min = resultDy.getInt("scorefrom");
                            int max = resultDy.getInt("scoreto");
                            return new YAxisModel(key, label, min, max);
                        }).sorted(Comparator.comparing(yAxisModel -> yAxisModel.min)).collect(Collectors.toList());

        List<CellModel> cellModelList =
                levelEvalMap.values().stream().map(
                        (levelEvalDy) -> {
                            // Key order is result effect first, then occurrence possibility,
                            // matching the x-then-y order used by getCellModelKey.
                            String key = genCellKey(
                                    levelEvalDy.get("resulteffectid.id").toString(),
                                    levelEvalDy.get("occurpossibilityid.id").toString());
                            String label = levelEvalDy.getString("risklevelid.name");
                            HeatDiagramColorEnum heatDiagramColorEnum = HeatDiagramColorEnum.getEnum(levelEvalDy.getString("risklevelid.heatdiacolor"));
                            // Levels whose colour value maps to no HeatDiagramColorEnum constant
                            // fall back to grey #CCCCCC.
                            String color = (heatDiagramColorEnum == null ? "#CCCCCC" : heatDiagramColorEnum.getColor());
                            // Every cell starts with value zero; setValue is the only way to
                            // change it.
                            int value = 0;
                            return new CellModel(key, label, color, value);
                        }).collect(Collectors.toList());

        return new RiskHeatMapModel(xAxisModelList, yAxisModelList, cellModelList);
    }

    /**
     * Finds the band whose range holds each score, with the lower bound excluded and the upper
     * bound included. With bands 0-3 and 3-6, a score of 3 lands in the first, 3.5 in the second
     * and 0 in neither. If bands overlap, the last match in list order wins, which after sorting
     * is the band with the highest lower bound. Returns null when either score falls in no band.
     */
    public String getCellModelKey(BigDecimal xAxisData, BigDecimal yAxisData) {

        String xKey = "";
        for (XAxisModel xAxisModel : xAxisModelList) {
            // A BigDecimal built from an int is exact, so the bound comparisons involve no
            // rounding.
            BigDecimal xMin = new BigDecimal(xAxisModel.min);
            BigDecimal xMax = new BigDecimal(xAxisModel.max);

            if (xAxisData.compareTo(xMin) > 0 && xAxisData.compareTo(xMax) <= 0) {
                xKey = xAxisModel.key;
            }
        }

        String yKey = "";
        for (YAxisModel yAxisModel : yAxisModelList) {
            BigDecimal yMin = new BigDecimal(yAxisModel.min);
            BigDecimal yMax = new BigDecimal(yAxisModel.max);

            if (yAxisData.compareTo(yMin) > 0 && yAxisData.compareTo(yMax) <= 0) {
                yKey = yAxisModel.key;
            }
        }

        if (StringUtils.isEmpty(xKey) || StringUtils.isEmpty(yKey)) {
            return null;
        }

        return genCellKey(xKey, yKey);
    }

    /**
     * Static so that create can build cell keys before any instance exists.
     */
    public static String genCellKey(String xKey, String yKey) {
        return xKey + REGEX + yKey;
    }

    /**
     * Gives back the x key and then the y key only while neither key contains a hyphen; a hyphen
     * inside a key yields more than two parts.
     */
    public String[] splitCellKey(String cellKey) {
        return cellKey.split(REGEX);
    }

    public List<XAxisModel> getxAxisModelList() {
        return xAxisModelList;
    }

    public List<YAxisModel> getyAxisModelList() {
        return yAxisModelList;
    }

    public List<CellModel> getCellModelList() {
        return cellModelList;
    }

    /**
     * One column band. key is the result effect record id as text, and min and max bound its score
     * range.
     */
    public static class XAxisModel implements Serializable {

        private static final long serialVersionUID = 63369293927678922L;
        private String key;
        private String label;
        private int min;
        private int max;

        public XAxisModel(String key, String label, int min, int max) {
            this.key = key;
            this.label = label;
            this.min = min;
            this.max = max;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }
    }

    /**
     * One row band built from an occurrence possibility record, with the same key and range rules
     * as XAxisModel.
     */
    public static class YAxisModel implements Serializable {

        private static final long serialVersionUID = -8144073060018654599L;
        private String key;
        private String label;
        private int min;
        private int max;

        public YAxisModel(String key, String label, int min, int max) {
            this.key = key;
            this.label = label;
            this.min = min;
            this.max = max;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }
    }

    /**
     * One grid cell. key is the combined x-y key, label is the risk level name, and color is the
     * colour string used to draw it.
     */
    public static class CellModel implements Serializable {

        private static final long serialVersionUID = -6475413154165119540L;
        private String key;
        private String label;
        private String color;
        private int value;

        public CellModel(String key, String label, String color, int value) {
            this.key = key;
            this.label = label;
            this.color = color;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
