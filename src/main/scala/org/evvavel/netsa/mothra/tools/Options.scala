package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Path, Paths }

import scala.collection.mutable

/**
 * Command-line options: flags `--name value` and `--name`, anywhere among positional arguments.
 * Each declaration returns the function that gives its value once [[parse]] has run.
 */
abstract class Options {
  private val flags = mutable.LinkedHashMap[String, (Option[String], Option[String] => Unit)]()
  private val positionals = mutable.ListBuffer[(String, Boolean, Seq[String] => Unit)]()
  private val help = mutable.ListBuffer[(String, String)]()

  /** A flag `--flag value`, its value converted by `convert`; None when not given. */
  protected def opt[T](flag: String, value: String, text: String)(
      convert: String => T): () => Option[T] = {
    var v: Option[T] = None
    flags(flag) = (Some(value), s => v = s.map(convert))
    help += s"--$flag $value" -> text
    () => v
  }

  /** A flag `--flag` without value: true when given. */
  protected def switch(flag: String, text: String): () => Boolean = {
    var v = false
    flags(flag) = (None, s => v = s.isDefined)
    help += s"--$flag" -> text
    () => v
  }

  /** A required positional argument. */
  protected def arg[T](name: String, text: String)(convert: String => T): () => T = {
    val all = positional(name, text, false, convert)
    () => all().head
  }

  /** One or more positional arguments: all those that the others leave. */
  protected def args[T](name: String, text: String)(convert: String => T): () => Seq[T] =
    positional(s"$name...", text, true, convert)

  private def positional[T](name: String, text: String, many: Boolean,
                            convert: String => T): () => Seq[T] = {
    var v = Seq[T]()
    positionals += ((name, many, s => v = s.map(convert)))
    help += name -> text
    () => v
  }

  /** Sets every value anew from `args`; an IllegalArgumentException tells what is wrong. */
  def parse(args: Seq[String]): Unit = {
    def fail(what: String) = throw new IllegalArgumentException(what)
    flags.values.foreach(_._2(None))
    val rest = mutable.ListBuffer[String]()
    var left = args.toList
    while (left.nonEmpty) {
      val flag = left.head
      if (!flag.startsWith("--")) rest += flag else {
        val (value, set) = flags.getOrElse(flag.drop(2), fail(s"unknown option $flag"))
        val v = value.map(name => left.lift(1).getOrElse(fail(s"$flag needs a value $name")))
        try set(v.orElse(Some("")))
        catch { case _: IllegalArgumentException => fail(s"$flag: bad value ${v.get}") }
        left = left.drop(v.size)
      }
      left = left.tail
    }
    for ((name, many, set) <- positionals) {
      if (rest.isEmpty) fail(s"missing $name")
      val n = if (many) rest.size else 1
      set(rest.take(n).toList)
      rest.remove(0, n)
    }
    if (rest.nonEmpty) fail(s"unexpected argument ${rest.head}")
  }

  def usage(name: String): String = {
    val width = help.map(_._1.length).max + 2
    val lines = help.map { case (what, text) => "  " + what.padTo(width, ' ') + text }
    (s"Usage: $name [options] ${positionals.map(_._1).mkString(" ")}" +: lines).mkString("\n")
  }
}

/** The options that the packer and the repacker share. */
abstract class PackingOptions(archived: String) extends Options {
  import PackingOptions._
  val compression = opt("compression", "NAME",
    s"compression of the files written: none or gzip (default $Compression)")(s => s)
  val hoursPerFile = opt("hours-per-file", "N",
    s"hours of record end times (UTC) that one file spans (default $HoursPerFile)")(_.toInt)
  val archiveDir = opt("archive-dir", "DIR", archived)(path)
  val fileCacheSize = opt("file-cache-size", "N",
    s"work files open at once (default $FileCacheSize)")(_.toInt)

  protected def path(s: String): Path = Paths.get(s)

  protected def packingLogicArg() = arg("packingLogicFile", "the partitions, one a line")(path)
  protected def outgoingArg() = arg("outgoingDir", "root of the repository written")(path)
  protected def workArg() =
    arg("workDir", "where files are written before they move to outgoing")(path)
}

/** The defaults of the shared options, used where a setting is not given. */
object PackingOptions {
  val Compression = "none"
  val HoursPerFile = 1
  val FileCacheSize = 100
}
