/*
 * Loads signed licence files, verifies them and checks that one is current and covers a named
 * product. findAndCheckLicence builds one lazy stream from three sources in priority order: files
 * in a licences folder under the report directory, files under a .pitest folder in the working
 * directory, and then a single legacy file found through a PathFinder. Each candidate is read as
 * properties and its RSA signature is verified against the embedded public key before any field
 * becomes a Licence. The first candidate in the stream is checked against the clock and the
 * product, then returned.
 */
package com.sylador.pitest.licence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pitest.util.Log;

public final class Licence {

	private static final Logger LOG = Log.getLogger();

	/**
	 * Expiry values in licence files are two-digit day, two-digit month and four-digit year,
	 * separated by slashes.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
			.ofPattern("dd/MM/yyyy");

	private final LocalDate expires;
	private final LicenceType type;
	private final List<String> packages;
	private final List<String> products;
	/**
	 * Zero or negative means no user count, and users() reports it as empty.
	 */
	private final int users;

	/**
	 * A licence built this way has an empty product list, so covers and checkLicence accept it for
	 * any product.
	 */
	Licence(final LocalDate expires, final LicenceType type, final List<String> packages) {
		this(expires, type, packages, Collections.emptyList(), 0);
	}

	Licence(final LocalDate expires, final LicenceType type,
			final List<String> packages, final List<String> products,
			final int users) {
		this.expires = expires;
		this.type = type;
		this.packages = packages;
		this.products = products;
		this.users = users;
	}

	/**
	 * Evaluation licence for the com.example packages, six months from today. Never read from
	 * disk and never used in place of a missing licence.
	 */
	public static Licence demoLicence() {
		return new Licence(LocalDate.now().plusMonths(6), LicenceType.EVALUATION, List.of("com.example.*"));
	}

	/**
	 * Throws IllegalStateException when no candidate exists at all. Any parse, signature, expiry
	 * or product failure from the chosen candidate propagates unchanged.
	 */
	public static Licence findAndCheckLicence(final Clock clock, final Path reportDir, final Path workingDir, final PathFinder repoFinder, final String product) {
		// Closing the concatenated stream also closes the directory walks opened by reportDir and
		// pitestDir.
		try (Stream<Licence> possible = findBestLicence(reportDir, workingDir, repoFinder, product)) {
			final Licence found = possible
					.findFirst()
					.orElseThrow( () -> new IllegalStateException("No licence found. See https://www.vendorsoft.example for details."));

			checkLicence(found, clock, product);
			return found;
		}
	}

	private static Stream<Licence> findBestLicence(final Path reportDir,final Path workingDir, final PathFinder repoFinder, final String product) {
		final Stream<Licence> preferred = pathsToLicences(reportDir(reportDir.resolve("arcmutate-licences")), product);

		final Stream<Licence> found = checkDotPitestDir(workingDir, product);


		// The legacy file is read eagerly into a list, while the two directory streams stay lazy
		// until findFirst pulls from them. The second file name is tried only when the first gives
		// nothing.
		List<Licence> legacy = findLicenceAtPath(repoFinder, "arcmutate-licence.txt");

		if (legacy.isEmpty()) {
			legacy = findLicenceAtPath(repoFinder, "cdg-pitest-licence.txt");
		}

		// Concatenation order sets priority: a report-directory licence wins over a .pitest one,
		// which wins over the legacy file, whatever their expiry dates.
		return Stream.concat(preferred, Stream.concat(found,legacy.stream()));
	}

	/**
	 * Resolves the file name inside the one directory the finder returns, so the list holds zero
	 * or one licence.
	 */
	private static List<Licence> findLicenceAtPath(PathFinder repoFinder, String file) {
		return repoFinder.findPath()
				.map(p -> p.resolve(file))
				.filter(path -> Files.exists(path))
				.filter(Files::isReadable)
				.filter(path -> Files.isRegularFile(path))
				.map(Licence::asInputStream)
				.map(i -> streamToLicence(i))
				.map(Stream::of)
				.orElseGet(Stream::empty)
				.collect(Collectors.toList());
	}

	private static Stream<Licence> checkDotPitestDir(Path workingDir, String product) {
		if (workingDir == null) {
			return Stream.empty();
		}
		return pathsToLicences(pitestDir(workingDir), product);
	}

	private static Stream<Licence> pathsToLicences(Stream<Path> paths, String product) {
		// Because sorted needs every element, each matching file in this source is opened, parsed
		// and signature-checked before the first one is handed on.
		return paths.filter(path -> Files.exists(path))
				.filter(Files::isReadable)
				.filter(path -> Files.isRegularFile(path))
				.map(Licence::asInputStream)
				.map(i -> streamToLicence(i))
				.sorted(compare(product).reversed());
	}

	/**
	 * Ranks licences that cover the product above those that do not, and breaks ties by expiry.
	 * With reversed() in pathsToLicences, the first element is the covering licence that expires
	 * last, or, if none covers the product, the one that expires last.
	 */
	private static Comparator<Licence> compare(String product) {
		return (Licence first, Licence second) -> {
			// prefer the one that covers the product we are using !
			if (first.covers(product) && second.covers(product)) {
				return first.expires.compareTo(second.expires);
			}
			if (first.covers(product)) {
				return 1;
			}
			if (second.covers(product)) {
				return -1;
			}
			return first.expires.compareTo(second.expires);
		};
	}

	/**
	 * An empty product list counts as covering every product.
	 */
	boolean covers(String product) {
		return this.products.isEmpty() || this.products.contains(product);
	}

	private static Stream<Path> reportDir(final Path dir) {
		if (Files.exists(dir)) {
			try {
				// Depth 1 yields the folder itself plus its direct entries. The folder's own name
				// contains "licence", so it passes this filter and is dropped only by the
				// regular-file check in pathsToLicences.
				return  Files.walk(dir.toRealPath(), 1).filter(p -> p.getFileName().toString().contains("licence"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return Stream.empty();
	}

	private static Stream<Path> pitestDir(final Path workingDir) {
		final Path dir = workingDir.resolve(".pitest");
		if (Files.exists(dir)) {
			try {
				// Depth 3 reaches files up to three levels below .pitest, and any path whose last
				// name element contains "licence" qualifies.
				return Files.walk(dir.toRealPath(), 3).filter(p -> p.getFileName().toString().contains("licence"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return Stream.empty();
	}

	private static InputStream asInputStream(Path p) {
		try {
			return Files.newInputStream(p);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The grace period is one calendar month. For a licence expiring on day 10, a severe warning
	 * is logged from day 11, and checkLicence throws from day 11 of the following month.
	 */
	static void checkLicence(final Licence licence, final Clock clock, final String product) {
		final LocalDate now = LocalDate.now(clock);
		final LocalDate failDate = licence.expires().plusMonths(1);
		LOG.info(licence.describe());
		if (now.isAfter(failDate)) {
			throw new RuntimeException("Licence expired on " + licence.expires() + " and grace period ended.");
		}
		else if (now.isAfter(licence.expires())) {
			LOG.severe("Licence expired on " + licence.expires() + ". Please renew licence or build will start to fail on " + failDate);
		}
		// The product check runs after the expiry check, so a licence that is past its grace
		// period reports expiry rather than a product mismatch.
		if (!licence.products.isEmpty() && ! licence.products.contains(product)) {
			throw new RuntimeException("Licenced products " + licence.products + " do not include " + product);
		}
	}

	public LocalDate expires() {
		return this.expires;
	}

	public LicenceType type() {
		return this.type;
	}

	public List<String> packages() {
		return Collections.unmodifiableList(this.packages);
	}

	/**
	 * Zero or negative counts, including the default when the file has no users key, become empty,
	 * and describe then omits the user line.
	 */
	public OptionalInt users() {
		if (users <= 0) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(users);
	}
	
	public String describe() {
		// The user line is formatted on its own and inserted only when a count is present; the
		// outer format then expands the remaining %n markers.
		String users ="";
		if (this.users().isPresent()) {
			 users =  String.format(
				"Valid for " + 
				users().getAsInt() + " users%n");
		}
		return String.format(
				   "%n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> %n" +
			        type().description() + "%n" +
					"Expires: " + expires() + "%n" +
					"For use with packages: " +
					String.join(", ", packages()) + "%n" +
					users +
					"See https://www.vendorsoft.example%n" +
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> %n");
	}

	/**
	 * The signature is verified on the raw properties before makeLicence reads any field, so a
	 * Licence is only built from a file whose signature verifies.
	 */
	private static Licence streamToLicence(final InputStream stream) {
		try {
			final Properties props = new Properties();
			try (final InputStream bs = new BufferedInputStream(stream)) {
				props.load(bs);
			}
			checkSignature(asMap(props));
			return makeLicence(props);
		}
		catch (final IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static Licence makeLicence(final Properties props) {
		final List<String> packages = fromCommaSeparated(props.getProperty("packages"));
		final List<String> products = fromCommaSeparated(props.getProperty("products"));
		final LicenceType type = LicenceType.valueOf(props.getProperty("type").toUpperCase());
		// getOrDefault gives "0" when the key is absent, which means no user count.
		final int users = Integer.parseInt(props.getOrDefault("users", "0").toString());
		
		return new Licence(
					LocalDate.parse(props.getProperty("expires"), DATE_FORMATTER), type,
					packages,products,
					users);
	}

	private static List<String> fromCommaSeparated(final String list) {
		if (list == null) {
			return Collections.emptyList();
		}
		// Entries are split on commas without trimming, so "a, b" gives "a" and " b".
		return Arrays.stream(
				list.split(",")).collect(Collectors.toList());
	}

	private static void checkSignature(final Map<String, String> values) {
		// The signed text is every property except signature, sorted by key, each written as
		// trimmed key, colon, trimmed value and joined with newlines. For example, expires=x and
		// type=y give "expires:x" and "type:y" on two lines.
		final String data = dataWithoutSignature(values);
		try {
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			final EncodedKeySpec publicKeySpec =
					new X509EncodedKeySpec(decode(encodedPublicKey()));
			final PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
			final Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(publicKey);
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			// A failed verification is thrown inside the try and wrapped again by the catch below.
			// Key errors and a missing or malformed signature are wrapped the same way, so every
			// failure surfaces as a RuntimeException.
			if (!sig.verify(getSignatureBytes(values))) {
				throw new RuntimeException("Invalid licence file");
			}
		}
		catch (final Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	private static String encodedPublicKey() {
		return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCN7xxTpwIhc3m1qj9Uhr04" +
				"BGeLHbGIK/C2KSJ7TcYK168/2jTUbOzvjeLStOCTvnCwdkUxx3yBuNtCC" +
				"XHaW4X7tXyyz4973v66L5UEQwqt4OtAaBthIdKjzy8W1qVqt3jRtEAxbw" +
				"fiWA33wN2ldJbL5bCKLAlgHQ6ZmZAa1b9vGwIDAQAB";
	}

	private static byte[] decode(final String key) {
		return Base64.getDecoder().decode(key.getBytes(StandardCharsets.UTF_8));
	}

	private static String dataWithoutSignature(final Map<String, String> values) {
		return values
				.entrySet()
				.stream()
				.filter(pair -> !pair.getKey().equals("signature"))
				.sorted(Map.Entry.comparingByKey())
				.map(pair -> pair.getKey().trim() + ":" + pair.getValue().trim())
				.collect(Collectors.joining("\n"));
	}

	private static byte[] getSignatureBytes(final Map<String, String> values) {
		// A missing signature key gives null here, which the decoder rejects, and checkSignature
		// wraps that failure.
		final String encoded = values.get("signature");
		return Base64.getDecoder().decode(encoded);
	}

	private static Map<String, String> asMap(final Properties props) {
		final HashMap<String, String> map = new HashMap<>();
		props.forEach((key, value) -> map.put(key.toString(), value
				.toString()));
		return map;
	}

}
