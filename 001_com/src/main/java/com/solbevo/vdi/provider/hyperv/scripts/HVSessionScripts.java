package com.solbevo.vdi.provider.hyperv.scripts;

import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.NonNull;

/**
 * Class to create scripts needed for different operations.
 */
public class HVSessionScripts {
	
    private static final String INVOKE_COMMAND_TEMPLATE = """
        Invoke-Command -Session $global:HVSession -ScriptBlock { %s }
        | ForEach-Object {
            [regex]::Replace([string]$_, '[^\\x00-\\x7F]', { param($m) '\\u{0:x4}' -f [int][char]$m.Value })
        }
        """.replace("\n", " ").trim();

    /**
     * The Base64 alphabet has no single quote, so the encoded command can never close the quoted
     * literal early. The text is decoded as UTF-8, which matches how getInvokeCommand encodes it.
     */
    private static final String ENCODED_COMMAND_TEMPLATE = """
        Invoke-Expression ([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('%s')))
        """.replace("\n", " ").trim();


    /**
     * The script used to create the Hyper-V session variable from the session ID.
     * First parameter is the session ID.
     */
    private static final String CREATE_SESSION_VAR_TEMPLATE =
        """
        $global:HVSession = Get-PSSession -Id %s""";



	/**
	 * The script used to connect to the SCVMM server.

	 * 1. User
	 * 2. Password
	 * 3. scvmmServer
	 */
	private static final String CONNECT_SCVMM_TEMPLATE = """
	    try {
	        Import-Module -Name VirtualMachineManager -ErrorAction Stop;
	        $User = '%s';
	        $Pass = ConvertTo-SecureString '%s' -AsPlainText -Force;
	        $Cred = New-Object System.Management.Automation.PSCredential($User, $Pass);
	        $global:HVCred = $Cred;
	        $global:VMMServer = Get-SCVMMServer -ComputerName '%s' -Credential $Cred;
	        @{success=$true; message='Connected to SCVMM successfully'} | ConvertTo-Json -Compress
	    } catch {
	        @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
	    }
	    """.replace("\n", " ").trim();

	/**
	 * Generate the JSON-wrapped SCVMM connection script.
	 *
	 * @param credential the credentials; the domain is used as the SCVMM server name
	 * @return the script
	 */
	public static String getConnectSCVMMScript(@NonNull final HVCredential credential) {

	    // Get and escape the required credentials.
	    final String esPassword = HVCommon.getEscapedString(credential.getPassword());
	    final String esUsername = HVCommon.getEscapedString(credential.getUsername());
		// The domain field is used as the SCVMM server name.
		final String esDomain = HVCommon.getEscapedString(credential.getDomain());
        // Arguments follow the placeholder order user, password, server, not the order the values
        // are read above. On success the script keeps the credential in $global:HVCred and the
        // server in $global:VMMServer.
        return String.format(CONNECT_SCVMM_TEMPLATE, esUsername, esPassword, esDomain);
	  }


	/**
     * Create the script to get the Hyper-V session variable from a server-side session ID.
     *
     * @param sessionId
     * @return the script
     */
    public static String getCreateSessionVarScript(@NonNull final String sessionId) {
        // The ID goes in as a bare, unquoted argument to Get-PSSession -Id, so it is expected to
        // be the numeric sessionId reported by the create-session script.
        return String.format(CREATE_SESSION_VAR_TEMPLATE, sessionId);
    }


    /**
     * The script used to connect to the SCVMM server.
     * Returns JSON with success status and message.
     * 1. User
     * 2. Password
     * 3. scvmmServer
     */
    private static final String CONNECTION_SCRIPT_TEMPLATE = """
        try {
            $User = '%s';
            $Pass = ConvertTo-SecureString '%s' -AsPlainText -Force;
            $Cred = New-Object System.Management.Automation.PSCredential($User, $Pass);

            <# Connect to the System Center Virtual Machine Manager (SCVMM) Server #>
            $global:VMMServer = Connect-SCVMMServer -ComputerName '%s' -Credential $Cred;

            <# Success: Output JSON result #>
            @{success=$true; message='Connected successfully'} | ConvertTo-Json -Compress
        } catch {
            <# Error: Output failure JSON with exception details #>
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Generate the connection script with JSON output for better error handling.
     * Returns: {"success":true,"message":"Connected successfully"}
     * Or: {"success":false,"message":"error details","error":"error record text"}
     *
     * @param user The SCVMM server username
     * @param password The SCVMM server password
     * @param scvmmServer The SCVMM server Host.
     * @return The JSON connection script
     */
    public static String getConnectionScript(@NonNull final String user, @NonNull final String password, @NonNull final String scvmmServer) {
        final String esUser = HVCommon.getEscapedString(user);
        final String esPassword = HVCommon.getEscapedString(password);
        final String esServer = HVCommon.getEscapedString(scvmmServer);
        // Placeholder order is user, password, server. Unlike the connect script, this one does
        // not import the module itself and uses Connect-SCVMMServer. Both leave the connection in
        // $global:VMMServer, which every snapshot script reads.
        return String.format(CONNECTION_SCRIPT_TEMPLATE, esUser, esPassword , esServer);
    }

    /**
     * The script used to create a new PowerShell session.
     * Parames are: 1: Password base 64 encoded; 2: Username; 3: computer name; 4: port; 5: thumbprint.
     *
     * Security Features:
     * - Passwords transmitted as Base64-encoded to prevent escaping vulnerabilities
     * - Remote certificate checked for validity period, host name and Server Authentication EKU
     * - Thumbprint-based validation for certificate pinning, otherwise CA chain validation
     * - Returns JSON for better error handling and integration with application layer
     */
    private static final String CREATE_SESSION_SCRIPT_TEMPLATE = """
    try {
        $PasswordBytes = [System.Convert]::FromBase64String('%s');
        $PasswordText = [System.Text.Encoding]::Unicode.GetString($PasswordBytes);
        $Password = ConvertTo-SecureString $PasswordText -AsPlainText -Force;
        Remove-Variable PasswordText -ErrorAction SilentlyContinue;
        $Credential = New-Object PSCredential('%s', $Password);
        $computer = '%s';
        $port = %d;

        if (-not $port -or $port -eq 0) { $port = 5986 }

        $expectedThumbprint = '%s';

        $tcpClient = $null; $sslStream = $null; $remoteCert = $null;
        try {
            $tcpClient = New-Object System.Net.Sockets.TcpClient($computer, $port);
            $certCallback = [System.Net.Security.RemoteCertificateValidationCallback]{ $true };
            $sslStream = New-Object System.Net.Security.SslStream($tcpClient.GetStream(), $false, $certCallback);
            $sslStream.AuthenticateAsClient(
                $computer,
                $null,
                [System.Security.Authentication.SslProtocols]::Tls12,
                $false
            );
            $remoteCert = New-Object System.Security.Cryptography.X509Certificates.X509Certificate2($sslStream.RemoteCertificate);
        } finally {
            if ($sslStream) { try { $sslStream.Close() } catch {} }
            if ($tcpClient) { try { $tcpClient.Close() } catch {} }
        }

        if (-not $remoteCert) {
            @{success=$false; message='Failed to retrieve remote certificate.'} | ConvertTo-Json -Compress; return;
        }

        $now = [DateTime]::UtcNow;
        if ($now -lt $remoteCert.NotBefore.ToUniversalTime()) {
            @{success=$false; message="Certificate is not yet valid. NotBefore: $($remoteCert.NotBefore)"} | ConvertTo-Json -Compress; return;
        }
        if ($now -gt $remoteCert.NotAfter.ToUniversalTime()) {
            @{success=$false; message="Certificate has expired. NotAfter: $($remoteCert.NotAfter)"} | ConvertTo-Json -Compress; return;
        }

        function Test-WildcardMatch([string]$name, [string]$pattern) {
            if ($pattern -eq $name) { return $true }
            if ($pattern.StartsWith('*.')) {
                $suffix = $pattern.Substring(1);
                return $name.EndsWith($suffix, [System.StringComparison]::OrdinalIgnoreCase) -and ($name.Split('.').Count -eq $pattern.Split('.').Count);
            }
            return $false
        }

        $hostnameMatched = $false;
        try {
            $sanExt = $remoteCert.Extensions | Where-Object { $_.Oid.Value -eq '2.5.29.17' } | Select-Object -First 1;
            if ($sanExt) {
                $sanText = $sanExt.Format($true);
                $sanEntries = $sanText -split '\\r?\\n' | ForEach-Object { $_.Trim() } | Where-Object { $_ };
                foreach ($entry in $sanEntries) {
                    if ($entry -match 'DNS Name=(.+)$') {
                        $sanHost = $matches[1].Trim();
                        if (Test-WildcardMatch $computer $sanHost) { $hostnameMatched = $true; break }
                    }
                }
            }
        } catch { }

        if (-not $hostnameMatched) {
            $cn = ($remoteCert.Subject -split ',') | Where-Object { $_.Trim() -like 'CN=*' } | Select-Object -First 1;
            if ($cn) {
                $cnValue = ($cn.Trim() -replace '^CN=', '');
                if (Test-WildcardMatch $computer $cnValue) { $hostnameMatched = $true }
            }
        }

        if (-not $hostnameMatched) {
            @{success=$false; message="Hostname mismatch. Certificate not issued for '$computer'. Subject: $($remoteCert.Subject)"} | ConvertTo-Json -Compress; return;
        }

        $ekuExt = $remoteCert.Extensions | Where-Object { $_.Oid.Value -eq '2.5.29.37' } | Select-Object -First 1;
        if (-not $ekuExt) {
            @{success=$false; message='Certificate EKU missing. Server Authentication required.'} | ConvertTo-Json -Compress; return;
        }
        $ekuText = $ekuExt.Format($false);
        if ($ekuText -notmatch 'Server Authentication|1\\.3\\.6\\.1\\.5\\.5\\.7\\.3\\.1') {
            @{success=$false; message="Certificate EKU does not include Server Authentication. EKU: $ekuText"} | ConvertTo-Json -Compress; return;
        }

        $thumbprintProvided = ($expectedThumbprint -ne $null -and $expectedThumbprint.Trim() -ne '');
        $sessionOption = $null;

        if ($thumbprintProvided) {
            $normalizedExpected = $expectedThumbprint.ToUpper().Replace(':', '').Replace(' ', '').Trim();
            $actualThumbprint = $remoteCert.Thumbprint.ToUpper().Replace(':', '').Replace(' ', '').Trim();
            if ($actualThumbprint -ne $normalizedExpected) {
                @{success=$false; message="Thumbprint mismatch. Expected: $normalizedExpected Got: $actualThumbprint"} | ConvertTo-Json -Compress; return;
            }
            $sessionOption = New-PSSessionOption -SkipCACheck -SkipCNCheck;
        } else {
            $chain = New-Object System.Security.Cryptography.X509Certificates.X509Chain;
            $chain.ChainPolicy.RevocationMode = [System.Security.Cryptography.X509Certificates.X509RevocationMode]::NoCheck;
            $chain.ChainPolicy.VerificationFlags = [System.Security.Cryptography.X509Certificates.X509VerificationFlags]::NoFlag;
            if (-not $chain.Build($remoteCert)) {
                $chainErrors = ($chain.ChainStatus | ForEach-Object { $_.StatusInformation.Trim() }) -join '; ';
                @{success=$false; message="Certificate chain validation failed. $chainErrors"} | ConvertTo-Json -Compress; return;
            }
            $sessionOption = New-PSSessionOption -SkipRevocationCheck;
        }

        if ($global:HVSession -ne $null) {
            try { Remove-PSSession -Session $global:HVSession -ErrorAction SilentlyContinue } catch {}
            $global:HVSession = $null;
        }

        $session = New-PSSession -ComputerName $computer -Port $port -Credential $Credential -UseSSL -SessionOption $sessionOption -ErrorAction Stop;
        if ($session -ne $null) {
            $global:HVSession = $session;
            $mode = if ($thumbprintProvided) { 'thumbprint-pinned' } else { 'ca-validated' };
            @{success=$true; sessionId=$session.Id; sessionState=$session.State; port=$port; ssl=$true; validationMode=$mode; message='Session created successfully'} | ConvertTo-Json -Compress
        } else {
            @{success=$false; message='Failed to create session'} | ConvertTo-Json -Compress
        }
    } catch {
        @{success=$false; message=$_.Exception.Message} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * Generate the script used to create a new session.
     *
     * @param credential the Hyper-V credentials
     * @return the script
     */
    public static String getCreateSessionScript(@NonNull final HVCredential credential) {
        // Base64-encode the password so it is not placed as plain text inside the script.
        final String esPassword = Base64.getEncoder().encodeToString(
                credential.getPassword().getBytes(StandardCharsets.UTF_16LE));
        // A missing thumbprint becomes an empty string, which the script treats like a blank one
        // and falls back to CA chain validation without revocation checks instead of pinning. A
        // non-empty value is compared after upper-casing and removing colons and spaces on both
        // sides, so "ab:cd" and "ABCD" match.
        final String thumbprint = credential.getThumbprint() != null
                ? HVCommon.getEscapedString(credential.getThumbprint()) : "";

        // Get the other required credentials.
        final String esUsername = HVCommon.getEscapedString(credential.getUsername());
        final String esDomain = HVCommon.getEscapedString(credential.getDomain());
        // Placeholder order is password, username, domain (used as the computer name), port,
        // thumbprint. The password bytes are UTF-16LE because the script decodes them with
        // Encoding.Unicode, and changing one side alone garbles the password. A port of 0 falls
        // back to 5986. Before opening the session the script checks the certificate's validity
        // period, Server Authentication EKU and host name. In the host name check "*.example.com"
        // matches "host.example.com" but not "a.host.example.com", because the label counts must
        // be equal. Any earlier $global:HVSession is removed first, so a failed attempt leaves it
        // null.
        return String.format(CREATE_SESSION_SCRIPT_TEMPLATE, esPassword, esUsername, esDomain, credential.getPort(), thumbprint);
    }

    /**
     * Return a script that verifies the session is active and returns its details.
     * Returns JSON with success status and session information.
     */
    private static final String VERIFY_SESSION_SCRIPT =
        """
        try {
            if ($global:HVSession -ne $null) {
                $result = @{success=$true; verified=$true; sessionId=$global:HVSession.Id; sessionState=$global:HVSession.State};
                $json = $result | ConvertTo-Json -Compress;
                Write-Host $json
            } else {
                $result = @{success=$false; verified=$false; message='Session is null'};
                $json = $result | ConvertTo-Json -Compress;
                Write-Host $json
            }
        } catch {
            $result = @{success=$false; verified=$false; message=$_.Exception.Message};
            $json = $result | ConvertTo-Json -Compress;
            Write-Host $json
        }
        """.replace("\n", " ").trim();

    /**
     * Unlike the other scripts, this one emits its JSON through Write-Host, that is the
     * host/information stream rather than the success output stream. It only checks that
     * $global:HVSession is set and reports the session's state without testing it.
     */
    public static String getVerifySessionScript() {
        return VERIFY_SESSION_SCRIPT;
    }

    /**
     * Return a script that loads the required PowerShell module(s).
     * Returns JSON with success status.
     */
    private static final String LOAD_MODULE_SCRIPT =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            @{success=$true; message='Module loaded successfully'} | ConvertTo-Json -Compress
        } catch {
            @{success=$false; message=$_.Exception.Message} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * A module load failure comes back as success=false in the JSON rather than as a thrown error.
     */
    public static String getLoadModuleScript() {
        return LOAD_MODULE_SCRIPT;
    }

    /**
     * Return a PowerShell script that terminates the Hyper-V session.
     * Returns JSON with success status.
     */
    private static final String CLOSE_SESSION_SCRIPT =
        """
        try {
            if ($global:HVSession -ne $null) {
                Remove-PSSession -Session $global:HVSession -ErrorAction Stop;
                @{success=$true; message='Session closed successfully'} | ConvertTo-Json -Compress
            } else {
                @{success=$false; message='No active session to close'} | ConvertTo-Json -Compress
            }
        } catch {
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * When no session is stored the script reports success=false, so closing before creating gives
     * a failure result rather than an exception.
     */
    public static String getCloseSessionScript() {
        return CLOSE_SESSION_SCRIPT;
    }

    /**
     * Get the Invoke-Command command used to perform operations remotely, with
     * non-ASCII output characters replaced by Unicode escape sequences. The command
     * is Base64-encoded and wrapped in an Invoke-Expression call.
     *
     * @param scriptBlock the ScriptBlock containing the commands to execute
     * @return the Invoke-Command command
     */
	public static String getInvokeCommand(final String scriptBlock) {
		// A null scriptBlock is formatted as the text "null". The block is inserted verbatim and
		// must be valid PowerShell inside braces. Percent signs in it need no doubling because it
		// is a format argument, not part of the format.
		final String command = String.format(INVOKE_COMMAND_TEMPLATE, scriptBlock);
		// Encoding the whole command means quotes inside the block need no escaping for the outer
		// Invoke-Expression literal.
		final String encoded = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_8));
	    return String.format(ENCODED_COMMAND_TEMPLATE, encoded);
	}
}
