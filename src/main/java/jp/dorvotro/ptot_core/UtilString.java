package jp.dorvotro.ptot_core;

public class UtilString {

    /**
     * Codes not listed, including 0, return an empty string.
     */
    public static String get_technical_type_name(int technical_type){
        switch (technical_type){
            case 1:
                return "OT";
            case 2:
                return "PT";
            case 3:
                return "共通";
            case 40:
                return "必修";
            case 41:
                return "一般必修";
            case 42:
                return "状況設定";
            // Codes 61/71/81 and 62/72/82 map to the same labels, so the label alone does not
            // identify the code.
            case 61:
                return "基礎";
            case 62:
                return "専門";
            case 71:
                return "基礎";
            case 72:
                return "専門";
            case 81:
                return "基礎";
            case 82:
                return "専門";
        }
        return "";
    }
}
