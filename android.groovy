// android.groovy - run by gmavenplus-plugin in the 'initialize' phase (see pom.xml).
// 1. Resolves the Android libraries listed in the pom property <android.dependencies>
//    (plus any AAR Maven itself resolved, e.g. androidx.test:monitor from Robolectric)
//    with Gradle-like rules: highest version wins per groupId:artifactId, POM
//    <dependencyManagement> entries act as version constraints, and an artifact that
//    is named with type jar but only exists as an AAR is taken as an AAR.
// 2. Extracts classes.jar (+ libs/*.jar), res/ and AndroidManifest.xml of every AAR
//    into target/android/aar/ and puts the jars on the compile (or test) class path.
// 3. Runs Debian's aapt (v1) over src/main/res + all AAR res dirs (rewriting the few
//    aapt2-only constructs), linked against the framework resources of android-all 14:
//    writes target/android/resources.ap_ (read by Robolectric, see test_config.properties)
//    and a lean R.java per library package into target/generated-sources/android-r.
//    The app's own checked-in R.java is kept; aapt gets its ids via a generated public.xml
//    that pins the names src/main/res defines.
// 4. Mirrors src/main/java into target/build-src, less the files named in build-excludes.txt
//    (files not in the build yet): kotlinc and javac compile the mirror.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import java.util.zip.ZipFile

def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
// POMs of versions that lose are sometimes not served: no warning for those (checked below)
def quietSession = new org.eclipse.aether.DefaultRepositorySystemSession(repoSession)
quietSession.repositoryListener = null
def base = project.basedir
def out = new File(project.build.directory, 'android')
def aarDir = new File(out, 'aar')
aarDir.mkdirs()

def manifestPackage = { File f -> (f.text =~ /package\s*=\s*"([^"]+)"/)[0][1] }
// Framework resources to link against. Debian's framework-res.apk is API 29 and lacks newer
// attrs (android:lStar, API 31, used by androidx.core); aapt cannot read API 35's resources.arsc.
// Default: the resources.arsc of android-all 14 (API 34), which aapt reads.
def frameworkApk = new File(out, 'framework-res.apk')
def fwSpec = session.userProperties['android.framework'] ?: project.properties['android.framework'] ?: 'org.robolectric:android-all:14-robolectric-10818077'
if (fwSpec.endsWith('.apk')) frameworkApk = new File(fwSpec)
else if (!frameworkApk.exists()) {
  def fwJar = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(fwSpec), repos, null)).artifact.file
  out.mkdirs()
  new ZipFile(fwJar).withCloseable { z ->
    new java.util.zip.ZipOutputStream(new FileOutputStream(frameworkApk)).withCloseable { zo ->
      ['AndroidManifest.xml', 'resources.arsc'].each { n ->
        zo.putNextEntry(new java.util.zip.ZipEntry(n)); z.getInputStream(z.getEntry(n)).withCloseable { zo << it }; zo.closeEntry()
      }
    }
  }
}
def fwAttrs = ['aapt', 'dump', 'resources', frameworkApk.path].execute().text.findAll(/android:attr\/(\w+)/) { m, n -> n } as Set
// AAR values are written for aapt2; make them readable by aapt (v1): <id> tags, and
// android: attrs newer than the framework above are dropped (none for API 34 so far).
def strippedAttrs = [] as Set
def aapt1Values = { String x ->
  x = x.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
   .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
   .replaceAll(/<attr\s[^>]*?name="android:(\w+)"[^>]*?\/>/) { all, n -> n in fwAttrs ? "<attr name=\"android:$n\"/>" : (strippedAttrs << n) && '' }
   .replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n -> n in fwAttrs ? all : (strippedAttrs << n) && '' }
  x = x.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*([-\d.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
  // aapt2 tolerates an attr listed twice in one declare-styleable, aapt does not
  x.replaceAll(/(?s)<declare-styleable\b.*?<\/declare-styleable>/) { String block ->
    def seen = [] as Set
    block.replaceAll(/<attr\s+name="([^"]+)"[^>]*?\/>/) { all, n -> seen.add(n) ? all : '' }
  }
}
// aapt2's <macro> (e.g. in Material Components): inline its value where it is used
def fixAarRes = { File res ->
  def macros = [:]
  res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml'))
      f.text.findAll(/(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/) { all, n, v -> macros[n] = v.trim() }
  }
  res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!f.name.endsWith('.xml')) return
    def x = f.getText('UTF-8'), y = x
    if (macros) y = y.replaceAll(/(?s)<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '').replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all }
    if (f.parentFile.name.startsWith('values')) y = aapt1Values(y)
    else y = y.replaceAll(/"@id\//, '"@+id/')   // aapt2 allows forward @id references, aapt does not
    if (y != x) f.setText(y, 'UTF-8')
  }
}
def cmp = { String x, String y -> new ComparableVersion(x) <=> new ComparableVersion(y) }
def cleanVersion = { String v ->
  if (v == null) return null
  v = v.trim()
  if (v.startsWith('[') || v.startsWith('(')) {
    def parts = v.substring(1, v.length() - 1).split(',', -1)*.trim()
    return parts[0] ?: parts[1]
  }
  v
}

// ---- roots -----------------------------------------------------------------------
def roots = []   // [ga, version, scope]
(project.properties['android.dependencies'] ?: '').eachLine { line ->
  line = line.replaceAll('#.*', '').trim()
  if (!line) return
  def scope = 'compile'
  def p = line.split(':')
  if (p[0] in ['compile', 'test']) { scope = p[0]; p = p[1..-1] as String[] }
  roots << [p[0] + ':' + p[1], p[2], scope]
}
// groupId:artifactId (or groupId:*) never to take, one per line
def excluded = (project.properties['android.exclusions'] ?: '').readLines()*.replaceAll('#.*', '')*.trim().findAll()
def isExcluded = { String ga -> excluded.any { e -> e == ga || (e.endsWith(':*') && ga.startsWith(e[0..-2])) } }
// Artifacts Maven resolved itself stay Maven's (their version wins, we do not walk them),
// except AARs, whose classes Maven would leave off the class path.
def mavenOwned = [:]
project.artifacts.each { a ->
  def ga = a.groupId + ':' + a.artifactId
  if (a.type == 'aar') roots << [ga, a.version, a.scope == 'compile' || a.scope == 'provided' ? 'compile' : 'test']
  else mavenOwned[ga] = a.version
}

// ---- resolution (fixed point: versions only go up) -----------------------------------
def selected = [:], constraints = [:], extHint = [:], descCache = [:]
def descriptor = { String ga, String v ->
  descCache.computeIfAbsent(ga + ':' + v) {
    def (g, a) = ga.split(':')
    repoSystem.readArtifactDescriptor(quietSession,
        new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
  }
}
roots.each { ga, v, s -> if (!selected[ga] || cmp(v, selected[ga]) > 0) selected[ga] = v }
// BOMs (e.g. androidx.compose:compose-bom): their versions are minimums, as in Gradle
(project.properties['android.boms'] ?: '').eachLine { line ->
  line = line.replaceAll('#.*', '').trim()
  if (!line) return
  def (g, a, v) = line.split(':')
  descriptor(g + ':' + a, v).managedDependencies.each { md -> constraints[md.artifact.groupId + ':' + md.artifact.artifactId] = md.artifact.version }
}
// kotlin-stdlib-jdk7/-jdk8 follow the kotlin-stdlib that Maven resolved (as Gradle aligns them)
if (mavenOwned['org.jetbrains.kotlin:kotlin-stdlib'])
  ['jdk7', 'jdk8'].each { constraints['org.jetbrains.kotlin:kotlin-stdlib-' + it] = mavenOwned['org.jetbrains.kotlin:kotlin-stdlib'] }
def scopeOf
boolean changed = true
int rounds = 0
while (changed) {
  changed = false; rounds++
  scopeOf = [:]
  def walk
  walk = { String ga, String scope, Set excl ->
    if (scopeOf[ga] == 'compile' || scopeOf[ga] == scope) return
    scopeOf[ga] = scope
    if (mavenOwned.containsKey(ga) && !roots.any { it[0] == ga }) return
    def d = descriptor(ga, selected[ga])
    d.managedDependencies.each { md ->
      def mga = md.artifact.groupId + ':' + md.artifact.artifactId
      def mv = cleanVersion(md.artifact.version)
      if (mv && md.scope != 'import' && (!constraints[mga] || cmp(mv, constraints[mga]) > 0)) constraints[mga] = mv
    }
    d.dependencies.each { dep ->
      if (dep.optional || dep.scope in ['test', 'provided', 'system']) return
      def art = dep.artifact
      def ga2 = art.groupId + ':' + art.artifactId
      if (isExcluded(ga2)) return
      if (excl.any { e -> (e.groupId == '*' || e.groupId == art.groupId) && (e.artifactId == '*' || e.artifactId == art.artifactId) }) return
      if (mavenOwned.containsKey(ga2)) {
        if (cmp(cleanVersion(art.version), mavenOwned[ga2]) > 0)
          log.debug("android.groovy: $ga wants $ga2:${art.version}, Maven has ${mavenOwned[ga2]}")
        return
      }
      if (art.extension == 'pom' && art.classifier == '') extHint[ga2] = 'pom'
      else if (art.extension == 'aar') extHint[ga2] = 'aar'
      def v2 = cleanVersion(art.version)
      if (!selected[ga2] || cmp(v2, selected[ga2]) > 0) { selected[ga2] = v2; changed = true }
      walk(ga2, scope, (excl + dep.exclusions) as Set)
    }
  }
  roots.findAll { it[2] == 'compile' }.each { walk(it[0], 'compile', [] as Set) }
  roots.findAll { it[2] == 'test' }.each { walk(it[0], 'test', [] as Set) }
  scopeOf.keySet().each { ga ->
    // Kotlin multiplatform: g:a (root) and g:a-android are one library, keep them aligned
    def twin = ga.endsWith('-android') ? ga[0..-9] : ga + '-android'
    def c = [constraints[ga], selected[twin]].findAll().max { new ComparableVersion(it) }
    if (c && cmp(c, selected[ga]) > 0) { selected[ga] = c; changed = true }
  }
}
scopeOf.keySet().each { ga ->
  if (!mavenOwned.containsKey(ga) && descriptor(ga, selected[ga]).exceptions)
    log.warn("android.groovy: no POM for $ga:${selected[ga]}, its dependencies are unknown")
}
def wanted = scopeOf.keySet().findAll { !(mavenOwned.containsKey(it) && !roots.any { r -> r[0] == it }) && extHint[it] != 'pom' }

// ---- download: preferred extension first, then the other one ---------------------------
def files = [:]
def tryResolve = { Collection gas, Closure extOf ->
  def reqs = gas.collect { ga ->
    def (g, a) = ga.split(':')
    new ArtifactRequest(new AetherArtifact(g, a, '', extOf(ga), selected[ga]), repos, null)
  }
  def results
  try { results = repoSystem.resolveArtifacts(repoSession, reqs) }
  catch (ArtifactResolutionException e) { results = e.results }
  results.findAll { it.resolved }.each { r -> files[r.artifact.groupId + ':' + r.artifact.artifactId] = r.artifact.file }
}
tryResolve(wanted, { extHint[it] == 'aar' ? 'aar' : 'jar' })
tryResolve(wanted.findAll { !files[it] }, { extHint[it] == 'aar' ? 'jar' : 'aar' })
def missing = wanted.findAll { !files[it] }
if (missing) throw new IllegalStateException('android.groovy: cannot resolve ' + missing.collect { it + ':' + selected[it] })

// ---- extract AARs, build class path ------------------------------------------------------
def handler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def extra = [] as LinkedHashSet
def libs = []   // [package, dir] of AARs with resources
wanted.sort().each { ga ->
  def (g, a) = ga.split(':')
  def v = selected[ga]
  def f = files[ga]
  def jars = []
  if (f.name.endsWith('.aar')) {
    def dir = new File(aarDir, "$g-$a-$v")
    def done = new File(dir, '.done')
    if (!done.exists()) {
      dir.deleteDir()
      new ZipFile(f).withCloseable { z ->
        z.entries().each { e ->
          if (e.directory) return
          def n = e.name
          if (n ==~ /res\/[^\/]*-watch\b.*/) return   // Wear OS variants (aapt cannot overlay them)
          if (n == 'classes.jar' || n ==~ /libs\/[^\/]+\.jar/ || n.startsWith('res/') || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('assets/')) {
            def t = new File(dir, n); t.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { i -> t.withOutputStream { o -> o << i } }
          }
        }
      }
      dir.mkdirs()
      if (new File(dir, 'res').exists()) fixAarRes(new File(dir, 'res'))
      done.text = ''
    }
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    def libsDir = new File(dir, 'libs')
    if (libsDir.exists()) libsDir.eachFileMatch(~/.*\.jar/) { jars << it }
    def mf = new File(dir, 'AndroidManifest.xml')
    def res = new File(dir, 'res'), rtxt = new File(dir, 'R.txt')
    boolean hasRes = res.exists() && res.list().length > 0
    if (mf.exists() && (hasRes || (rtxt.exists() && rtxt.length() > 0)))
      libs << [manifestPackage(mf), hasRes ? res : null, dir]
  } else if (new ZipFile(f).withCloseable { z -> z.entries().any { it.name.endsWith('.class') } }) {
    jars << f   // (KMP root modules ship a metadata-only jar: skipped)
  }
  jars.eachWithIndex { j, i ->
    def ma = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scopeOf[ga], 'jar', i == 0 ? null : 'libs' + i, handler)
    ma.file = j; ma.resolved = true
    extra << ma
  }
}
def all = new LinkedHashSet(project.artifacts.findAll { it.type != 'aar' })
all.addAll(extra)
project.resolvedArtifacts = all
log.info("android.groovy: ${extra.size()} jars added (${libs.size()} AARs with resources), $rounds resolution rounds")
new File(out, 'classpath.txt').text = extra.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope} ${it.file}" }.join('\n') + '\n'

// ---- sources: src/main/java less build-excludes.txt ---------------------------------------
def javaSrc = new File(base, 'src/main/java'), buildSrc = new File(project.build.directory, 'build-src')
def excludeList = new File(base, 'build-excludes.txt')
def excludedSrc = excludeList.exists() ? excludeList.readLines()*.replaceAll('#.*', '')*.trim().findAll() as Set : [] as Set
buildSrc.deleteDir()
// kotlinc compiles everything each run; stale classes of a file now excluded must not satisfy its callers
new File(project.build.outputDirectory).deleteDir()
new File(project.build.testOutputDirectory).deleteDir()
javaSrc.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  def rel = javaSrc.toPath().relativize(f.toPath()).toString()
  if (rel in excludedSrc) return
  def t = new File(buildSrc, rel); t.parentFile.mkdirs()
  java.nio.file.Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
}
def unknown = excludedSrc.findAll { !new File(javaSrc, it).exists() }
if (unknown) log.warn("android.groovy: build-excludes.txt names files that do not exist: $unknown")

// ---- resources: aapt over app res + AAR res -----------------------------------------------
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def appPackage = manifestPackage(manifest)
def genDir = new File(project.build.directory, 'generated-sources/android-r')
project.addCompileSourceRoot(genDir.path)
def stamp = new File(out, 'aapt.stamp')
def inputs = [manifest, new File(base, 'pom.xml')] + (appRes.exists() ? appRes.listFiles().collectMany { it.listFiles() as List } : [])
def rJava = new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java')
if (rJava.exists()) inputs << rJava
if (stamp.exists() && inputs.every { it.lastModified() < stamp.lastModified() } && genDir.exists()) {
  log.info('android.groovy: resources up to date')
  return
}
// public.xml from the app's checked-in R.java, so aapt gives its resources exactly those ids
def appResCopy = new File(out, 'app-res')
appResCopy.deleteDir()
if (appRes.exists()) appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  def t = new File(appResCopy, appRes.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes
}
def publicRes = new File(appResCopy, 'values')
publicRes.mkdirs()
def pub = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
// Names that src/main/res defines, per type: R.java declares more than the app ships.
def defined = [:].withDefault { [:] }   // type -> R field name -> resource name
if (appRes.exists()) appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  def dir = f.parentFile.name.split('-')[0]
  if (dir == 'values') {
    f.text.findAll(/<(string|color|dimen|style|bool|integer|array|string-array|integer-array|plurals|item)\b([^>]*?)\bname="([^"]+)"([^>]*)>/) { m0, tag, a1, n, a2 ->
      def t = tag == 'item' ? ((a1 + a2) =~ /type="(\w+)"/).with { it.find() ? it.group(1) : null } : tag.replace('string-array', 'array').replace('integer-array', 'array')
      if (t) defined[t][n.replace('.', '_')] = n
    }
  } else {
    defined[dir][f.name.replaceAll(/\..*/, '')] = f.name.replaceAll(/\..*/, '')
    if (f.name.endsWith('.xml')) f.text.findAll(/@\+id\/(\w+)/) { m0, n -> defined['id'][n] = n }
  }
}
if (rJava.exists()) {
  def type = null
  rJava.eachLine { l ->
    def m = l =~ /class\s+(\w+)\s*\{/
    if (m.find()) { type = m.group(1); return }
    m = l =~ /int\s+(\w+)\s*=\s*(0x7f[0-9a-fA-F]{6})/
    if (m.find() && type && type != 'styleable' && defined[type][m.group(1)]) pub << "  <public type=\"$type\" name=\"${defined[type][m.group(1)]}\" id=\"${m.group(2)}\"/>\n"
  }
}
pub << '</resources>\n'
new File(publicRes, 'public.xml').text = pub.toString()

genDir.deleteDir(); genDir.mkdirs()
def aaptJ = new File(out, 'aapt-r'); aaptJ.deleteDir(); aaptJ.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', manifest.path, '-I', frameworkApk.path,
           '-F', new File(out, 'resources.ap_').path, '-J', aaptJ.path, '--output-text-symbols', out.path,
           '-S', appResCopy.path]
libs.each { if (it[1]) cmd += ['-S', it[1].path] }
new File(out, 'aapt-cmd.txt').text = cmd.join(' ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def text = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + text)
if (text.trim()) log.debug(text)
// The app keeps its checked-in R.java (fixed ids); without one, take aapt's.
if (!rJava.exists()) {
  def t = new File(genDir, appPackage.replace('.', '/') + '/R.java'); t.parentFile.mkdirs()
  t.bytes = new File(aaptJ, appPackage.replace('.', '/') + '/R.java').bytes
}
// One lean R class per library package: the symbols of its R.txt, with the merged ids.
def merged = [:]
new File(out, 'R.txt').eachLine { l -> def p = l.split(' ', 4); if (p.length == 4) merged[p[1] + ' ' + p[2]] = l }
def byPkg = [:].withDefault { [] as LinkedHashSet }
libs.each { pkg, res, dir ->
  if (pkg == appPackage) return
  def rt = new File(dir, 'R.txt')
  (rt.exists() ? rt.readLines() : merged.values()).each { l -> def p = l.split(' ', 4); if (p.length == 4 && merged[p[1] + ' ' + p[2]]) byPkg[pkg] << merged[p[1] + ' ' + p[2]] }
}
byPkg.each { pkg, lines ->
  def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
  lines.groupBy { it.split(' ', 4)[1] }.each { type, ls ->
    sb << "  public static final class $type {\n"
    ls.each { l ->
      def (kind, t, name, value) = l.split(' ', 4)
      sb << (kind == 'int[]' ? "    public static int[] $name = $value;\n" : "    public static int $name = $value;\n")
    }
    sb << '  }\n'
  }
  sb << '}\n'
  def f = new File(genDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = sb.toString()
}
if (strippedAttrs) log.warn("android.groovy: attrs unknown to ${frameworkApk.name} dropped from AAR resources: $strippedAttrs")
stamp.text = new Date().toString()
log.info("android.groovy: aapt linked ${libs.count { it[1] } + 1} res dirs, R for ${byPkg.size()} library packages")
