// Stand-in HDFS for the example (see README): the real HDFS, as MiniDFSCluster, on the namenode
// port of the first argument, with the folder of the second created; it runs until stopped.
import java.io.File

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster

object HdfsLauncher {
  def main(args: Array[String]): Unit = {
    val conf = new Configuration()
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/example-hdfs").getAbsolutePath)
    val cluster = new MiniDFSCluster.Builder(conf).nameNodePort(args(0).toInt).numDataNodes(1).build()
    cluster.getFileSystem.mkdirs(new Path(args(1)))
    println("HDFS up at hdfs://localhost:" + args(0) + args(1))
    Thread.currentThread.join()
  }
}
