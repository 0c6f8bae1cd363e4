package vipl.ict.cn.facedetector500;

/**
 * Thin wrapper over native face routines; every method needs the library loaded in the static
 * block.
 */
public class VIPLFaceDetectorUtils {

    static {
        // Loads the native library when the class is first used; a missing library fails here,
        // before any native method runs.
        System.loadLibrary("FaceDetector500");
    }

    /**
     * 初始化。
     *
     * @param modelPath 指定模型路径
     * @param threadNum 指定线程数量
     */
    public native boolean Initialize(String modelPath, int threadNum);

    /**
     * 人脸检测和跟踪函数。
     *
     * @param img 待检测和跟踪图像
     * @param width 图像的宽
     * @param height 图像的高
     * @param param 检测参数
     * @return 检测结果
     */

    public native int[] FaceDetect(byte[] img, int width, int height, int[] param);

    /**
     * 识别评测。
     *
     * @param source 人脸图像
     * @param sourceWidth 图像宽度
     * @param sourceHeight 图像高度
     * @param points 特征点
     * @return 输出人脸特征向量
     */
    public native float[] Evaluate(byte[] source, int sourceWidth,
                                   int sourceHeight, int points[]);

    /**
     * 模糊检测。
     * @param gray 人脸图像
     * @param faceRect 人脸框矩形坐标
     * @param lines 人脸特征点
     */
    public native double Scobel(byte[] gray, int faceRect[], int lines[]);

    /**
     * 模型释放
     */
    public native boolean ReleaseFaceDetector();

    /**
     * 加载模型
     * @param modelPath 模型路径
     * @param threadCount 线程
     */

    public native int InitFaceDetector(String modelPath, String threadCount);

    /**
     * 设置最小人脸
     */
    public native boolean SetMinFace(int param);

    /**
     * 销毁模型
     */
    public native void Destory();
}
