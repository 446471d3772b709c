package json;

/**
 * Class name plus the JSON of an object, as produced by JsonUtil.obj2json.
 */
public class JsonObj {
    public String clazz;
    public String obj;  //json obj serialized as a string, to support nested json's by just specifying class and obj where json is output of gson.toJson(obj)

}
