package json;

import java.io.Serializable;

/**
 * Class name plus the JSON of an object, as produced by JsonUtil.obj2json.
 */
public class JsonObj implements Serializable {
    public String clazz;
    public String obj;  //json obj serialized as a string, to support nested json's by just specifying class and obj where json is output of gson.toJson(obj)

}
