package com.linkedin.cfg.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build version implementation including support for a release candidate number.
 *
 */
public class BuildVersion implements Comparable<BuildVersion>
{
  /**
   * Accepts only the major.minor.micro-RCcandidate.build form. Example: "2.3.0-RC6.12345".
   */
  private static final Pattern          PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-RC(\\d+)\\.(\\d+)$");

  private final int _major;
  private final int _minor;
  private final int _micro;
  private final int _candidate;
  private final int _build;

  /** string representation should follow 2.3.0-RC6.12345 format */
  public BuildVersion(final String version)
  {
    if (version == null)
    {
      throw new IllegalArgumentException("Version string cannot be null");
    }

    final Matcher matcher = PATTERN.matcher(version);
    if (matcher.find())
    {
      // The digit groups are unbounded, so a number larger than int throws NumberFormatException.
      _major = Integer.parseInt(matcher.group(1));
      _minor = Integer.parseInt(matcher.group(2));
      _micro = Integer.parseInt(matcher.group(3));
      _candidate = Integer.parseInt(matcher.group(4));
      _build = Integer.parseInt(matcher.group(5));
    }
    else
    {
      throw new IllegalArgumentException("Invalid version format: '" + version + "'");
    }
  }

  /**
   * @param major           - {@code major} version number.
   * @param minor           - {@code minor} version number.
   * @param micro           - {@code micro} version number.
   * @param candidate       - {@code candidate} version number, AKA release candidate.
   * @param build           - the build number.
   */
  @SuppressWarnings("UnusedDeclaration")
  public BuildVersion(final int major,
                      final int minor,
                      final int micro,
                      final int candidate,
                      final int build)
  {
    if (major < 0)
    {
      throw new IllegalArgumentException("Major cannot be negative");
    }
    if (minor < 0)
    {
      throw new IllegalArgumentException("Minor cannot be negative");
    }
    if (micro < 0)
    {
      throw new IllegalArgumentException("Micro cannot be negative");
    }
    if (candidate < 0)
    {
      throw new IllegalArgumentException("Candidate cannot be negative");
    }
    if (build < 0)
    {
      throw new IllegalArgumentException("Build cannot be negative");
    }
    _major = major;
    _minor = minor;
    _micro = micro;
    _candidate = candidate;
    _build = build;
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getMajor()
  {
    return _major;
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getMinor()
  {
    return _minor;
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getMicro()
  {
    return _micro;
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getCandidate()
  {
    return _candidate;
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getBuild()
  {
    return _build;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    final BuildVersion that = (BuildVersion) o;
    if (_build != that._build)
    {
      return false;
    }
    if (_candidate != that._candidate)
    {
      return false;
    }
    if (_major != that._major)
    {
      return false;
    }
    if (_micro != that._micro)
    {
      return false;
    }
    if (_minor != that._minor)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result;
    result = _major;
    result = 31 * result + _minor;
    result = 31 * result + _micro;
    result = 31 * result + _candidate;
    result = 31 * result + _build;
    return result;
  }

  /**
   * Comparison method.<br/>
   * Just a basic comparison of versions, using subtraction - version parts are never negative, so it cannot overflow.
   * @param object        - the {@code other} version to verify the present version against.
   * @return {@code 0} if this version and the {@code other} version are identical; a positive value if this one is
   * larger and a negative value if the other one is larger.
   */
  @Override
  public int compareTo(final BuildVersion object)
  {
    if (object == this)
    {
      return 0;
    }
    // Subtraction cannot overflow because every field is non-negative. Both constructors enforce
    // this: the regex admits no sign and the int constructor rejects negatives.
    int result = _major - object._major;
    if (result != 0)
    {
      return result;
    }
    result = _minor - object._minor;
    if (result != 0)
    {
      return result;
    }
    result = _micro - object._micro;
    if (result != 0)
    {
      return result;
    }
    result = _candidate - object._candidate;
    if (result != 0)
    {
      return result;
    }
    return _build - object._build;
  }

  @Override
  public String toString()
  {
    return _major + "." + _minor + "." + _micro + "-RC" + _candidate + "." + _build;
  }
}
