// Stand-in for the JShare QQ platform (cn.jiguang.share.qqmodel.QQ): only its platform name.
package cn.jiguang.share.qqmodel;

public class QQ {
    public static final String Name = "QQ";
}
