// Stand-in for the nx compiler plugin's annotation, which no registry serves. It is a plain
// annotation that marks code whose checked exceptions are left unchecked; it does nothing.
package coop.plausible.nx

import scala.annotation.StaticAnnotation

class UncheckedExceptions extends StaticAnnotation
