public class DataSet { public static void main(String[] a) throws Exception { new java.io.File(a[0]).mkdirs(); } }
