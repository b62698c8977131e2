/*
 * Small string helpers: comma list splitting and joining, random ints, extracting text between two
 * markers, and parsing URL query parameters into a map.
 */
package red.asd.lmsc.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class StringUtil {

    //将text按逗号划分为一个数组
    public static ArrayList<String> getInLists(String text){
        ArrayList<String> list = new ArrayList<String>();
        if(TextUtils.isEmpty(text)) return list;
        if(text.contains(",")){
            // Empty pieces are dropped, so `"a,,b"` and `",a,b"` give `[a, b]`.
            String[] split = text.split(",");
            for(String ss:split){
                if(!TextUtils.isEmpty(ss)) list.add(ss);
            }
        }else list.add(text);
        return list;
    }
    //获取一个随机整数
    public static int getRandomNum(){
        Random r = new Random();
        // A new `Random` is made on each call, and the result can be any `int`, negatives
        // included.
        return r.nextInt();
    }

    //将一个数组转为","分割的字符串，末尾无逗号
    public static String listToStr(ArrayList<String> list){
        if(null == list || list.isEmpty()) return null;
        String res = "";
        for(String item:list){
            if(TextUtils.isEmpty(item)) continue;
            // Empty items are skipped, so `["a", "", "b"]` becomes `"a,b,"` before the trim below.
            // A list of only empty items gives `""`, not `null`.
            res += item + ",";
        }
        if(res.endsWith(",")){
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    //截取一个字符串的指定区间部分
    public static String getMiddleText(String chartAll, String begin, String over){
        if(null == chartAll) return null;
        if(chartAll.indexOf(begin) == -1 || chartAll.indexOf(over) == -1) return null;
        // `over` is searched only after the first `begin`; if it is absent there, `indexOf`
        // returns -1, which is smaller, so `null` is returned. For `"x[ab]y"` with `"["` and `"]"`
        // the result is `"ab"`.
        if (chartAll.indexOf(over, chartAll.indexOf(begin) + begin.length()) < chartAll.indexOf(begin))
            return null;
        return chartAll.substring(chartAll.indexOf(begin) + begin.length(), chartAll.indexOf(over, chartAll.indexOf(begin) + begin.length()));
    }

    //从一个完整的链接中解析出"?"后面的键值对
    public static Map<String, String> getParamMap(String link) {
        try{
            if(TextUtils.isEmpty(link)) return null;
            // Only the part after the first `?` is kept. If nothing follows the `?`, the split has
            // one element, indexing it throws, and the catch returns `null`.
            if(link.contains("?")) link = link.split("\\?")[1];
            if(null != link){
                Map<String, String> map = new HashMap<String, String>();
                String[] split = link.split("&");
                for(String item:split){
                    //不存在"="则直接跳过
                    if(!item.contains("=")) continue;
                    String[] items = item.split("=");
                    // For `"a=1&b&c="` the map is `{a=1, c=""}`. A value containing `=` keeps only
                    // its first segment, and a repeated key keeps the last value.
                    map.put(items[0], items.length > 1 ? items[1] : "");
                }
                return map;
            }
        }catch (Exception e){e.printStackTrace();}
        return null;
    }
}
