/*
 * Loads dictionary rows for one corp code through a MyBatis mapped statement and regroups them
 * into a two-level lookup. Each row's subscd and paratp are joined into a composite key. Rows
 * sharing that key are gathered into lists, and each list is flattened into a paracd-to-parana
 * option map stored under the key.
 */
package com.valbetor.sunrpt.util;

import com.valbetor.jraf.db.CommonDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 字典公用方法
 */

public class KnpParamUtil {
    public static HashMap<String,HashMap<String,String>> getKnpDict(CommonDao commonDao, String corpcode){
        List<HashMap<String, Object>> knpDictList = commonDao.getSqlSession().selectList(
                "com.valbetor.sunrpt.mybatis.public.report.getKnpDict",corpcode);

        // The query's own row maps are changed in place: subscd A and paratp B become key "A,B"
        // and both source columns are removed. A null in either column makes toString throw.
        for(HashMap<String, Object> knpdict : knpDictList){
            String subscd = knpdict.get("subscd").toString();
            String paratp = knpdict.get("paratp").toString();
            String key = subscd+","+paratp;
            knpdict.put("key",key);
            knpdict.remove("subscd");
            knpdict.remove("paratp");
        }

        HashMap<String, List<HashMap<String, Object>>> knpDictMap = new HashMap<String, List<HashMap<String, Object>>>();
        for(HashMap<String, Object> knpdict : knpDictList){
            String key = knpdict.get("key").toString();
            List<HashMap<String, Object>> list = knpDictMap.get(key);
            if(list==null){
                list = new ArrayList<HashMap<String, Object>>();
            }
            list.add(knpdict);
            knpDictMap.put(key, list);
        }

        HashMap<String,HashMap<String,String>> dictMap = new HashMap<String, HashMap<String,String>>();

        for(String key : knpDictMap.keySet()){
            List<HashMap<String, Object>> list = knpDictMap.get(key);
            HashMap<String,String> option = new HashMap<String, String>();
            for(HashMap<String, Object> map : list){
                // If a paracd repeats under one key, the later row in list order overwrites the
                // earlier one.
                option.put(map.get("paracd").toString(), map.get("parana").toString());
            }
            dictMap.put(key, option);
        }


        return dictMap;
    }
}
