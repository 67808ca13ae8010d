/*
 * Maps a Question technical-type constant to its display label. Types that differ by exam can
 * share a label, so "基礎" and "専門" each come from three different constants.
 */
package jp.dorvotro.ptot_core;

import jp.zentara.kokunavi.model.Question;

public class UtilString {

    public static String get_technical_type_name(int technical_type){
        switch (technical_type){
            case Question.TECH_TYPE_OT:
                return "OT";
            case Question.TECH_TYPE_PT:
                return "PT";
            case Question.TECH_TYPE_COMMON:
                return "共通";
            case Question.TECH_TYPE_NS_REQ:
                return "必修";
            case Question.TECH_TYPE_NS_COM:
                return "一般必修";
            case Question.TECH_TYPE_NS_SITU:
                return "状況設定";
            case Question.TECH_TYPE_AM_KISO:
                return "基礎";
            case Question.TECH_TYPE_AM_SP:
                return "専門";
            case Question.TECH_TYPE_RT_KISO:
                return "基礎";
            case Question.TECH_TYPE_RT_SP:
                return "専門";
            case Question.TECH_TYPE_ST_KISO:
                return "基礎";
            case Question.TECH_TYPE_ST_SP:
                return "専門";
        }
        // Any value that no case matches, including an unknown type, returns an empty string
        // rather than throwing.
        return "";
    }
}
