package org.evvavel.netsa.mothra.tools

/**
 * A command-line program: `main` parses the arguments into `options`, printing the usage under
 * `name` and exiting with status 2 when one is bad or missing, then calls `run`.
 */
abstract class Tool(name: String, propPrefix: String) {
  def options: Options

  def run(): Unit

  /** Sets the system property `propPrefix.key` when `value` is given. */
  def setProp(key: String, value: Option[String]): Unit =
    value.foreach(System.setProperty(s"$propPrefix.$key", _))

  /** The system property `propPrefix.key`, if set. */
  def prop(key: String): Option[String] = sys.props.get(s"$propPrefix.$key")

  def main(args: Array[String]): Unit = {
    if (args.contains("--help")) {
      println(options.usage(name))
      sys.exit(0)
    }
    try options.parse(args.toSeq) catch {
      case e: IllegalArgumentException =>
        System.err.println(s"$name: ${e.getMessage}\n${options.usage(name)}")
        sys.exit(2)
    }
    run()
  }
}
